/*
 * Android background service that, if the device reports a connection when the service is created,
 * polls a server with a status request on a fixed period. onCreate reads the module number and the
 * period from Configuration, starts location tracking, and schedules a Timer whose task posts
 * sendStatus onto the main-thread Handler. sendStatus sends the warehouse and user ids, plus the
 * truck id for module 1. Its result callback saves any returned messages, plays a sound, posts a
 * notification and refreshes the allowed-module list. A JSON or other failure cancels the timer,
 * so polling stops until the service is created again; onDestroy also cancels it and stops
 * tracking.
 */
package com.calbefen.m_calbefen;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import java.util.Calendar;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class ServiceBg extends Service
{
	/**
	 * Set by the result callback to System.nanoTime() after a parsed response, or to 999 for an
	 * empty one; static, so it is shared by every instance.
	 */
	private static long finalTime;
	private static long initialTime;
	private static long latency;

	private Timer tStatus;
	/**
	 * Built on the thread that creates the service, the main thread, so sendStatus runs there and
	 * not on the Timer's own thread.
	 */
	private final Handler handler = new Handler();
	private int appOrigine = 1;
	/**
	 * Milliseconds between polls; onCreate replaces it only when connected.
	 */
	private int interval=10000;
	// Outils de base
	private Configuration oConfig;
	private Outils oTools;

	private boolean isOk;

	private Traqueur gps;

	// Log
	private final String TAGLOG = ServiceBg.class.getSimpleName();
	
	@Override
	public IBinder onBind(Intent intent)
	{
		return null;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		Log.d(TAGLOG, "onCreate() -> entré à ServiceBg...");		
		if (this.oConfig==null) this.oConfig = new Configuration(getApplicationContext());
		if (this.oTools==null) this.oTools = (Outils) getApplication();
		if (this.gps==null) this.gps = new Traqueur(this);
		String s = this.oConfig.getParam("currentModule");
		// Module number falls back from currentModule to lastAppLogin and then to 1; a non-numeric
		// stored value makes Integer.valueOf throw.
		if (s==null || s.isEmpty()) s = this.oConfig.getParam("lastAppLogin");
		this.appOrigine = Integer.valueOf((s==null || s.isEmpty() ? "1" : s));
		if (this.oTools.isConnected())
		{
			this.gps.getCoordonnees();
			s = this.oConfig.getParam("frequenceStatus");
			int i = Integer.valueOf((s==null || s.isEmpty() ? "10" : s));
			// Enforces a 10-second floor and writes it back to Configuration, so a stored 5
			// becomes 10 (10000 ms) and a stored 30 gives 30000 ms.
			if (i<10) { this.oConfig.setParam("frequenceStatus","10"); i=10; }
			this.interval = (i>0 ? i*1000 : 10000);
			this.tStatus= new Timer();
			// Delay 0 sends the first status at once, then repeats every interval.
			this.tStatus.schedule
			(
				new TimerTask()
				{
					@Override
				    public void run()
				    {
						handler.post
						(
							new Runnable()
							{
								@Override
								public void run() { sendStatus(); }
							}
						);
				    }
				},
				0,
				this.interval
			); 
		}
    }

	@Override 
	public void onStart(Intent intent, int startId) { }

	@Override
	public int onStartCommand(Intent intent, int flags, int idDemarrage)
	{
		Log.d(TAGLOG, "onStartCommand()..");
		return super.onStartCommand(intent, flags, idDemarrage);
	}
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		Log.d(TAGLOG, "onDestroy() -> El servicio a terminado!!");
		// cancel stops future runs; purge then drops the cancelled tasks from the timer's queue.
		if (this.tStatus!=null) this.tStatus.cancel();
		if (this.tStatus!=null) this.tStatus.purge();
		this.gps.gpsStop();
	}

	private void sendStatus()
	{ 
		final int jSemaine = this.oTools.getJourSemaine();
		final int hJournee = this.oTools.getHeure();
		// Polls only when connected, not on Sunday, and when the hour is 5 through 20: an hour of
		// 4 or 21 skips the call.
		if (this.oTools.isConnected() && jSemaine!=Calendar.SUNDAY && hJournee>4 && hJournee<21 )
		{
			try
			{
				InterpreteResultat oInterpreteResultatStatus;
				JSONObject oEnvoi = new JSONObject();
				oEnvoi.put("idEntrepot",new Configuration(getApplicationContext()).getParam("idEntrepot"));
				oEnvoi.put("idUsager",new Configuration(getApplicationContext()).getParam("idUsager"));
				if (this.appOrigine==1) oEnvoi.put("idCamion",new Configuration(getApplicationContext()).getParam("idCamion"));
	
				// Définir 'oInterpreteResultatStatus' pour traiter la réponse de la transmission
				oInterpreteResultatStatus = new InterpreteResultat()
				{
					@Override public void interpreter(String resultat)
					{
						// An empty reply only marks finalTime with 999; nothing is parsed or
						// saved.
						if (resultat==null || resultat.isEmpty() || resultat.substring(0,1)=="{")
						{
							finalTime = 999;
						}
						else
						{
							try
							{
								String m;
								finalTime = System.nanoTime();
			
								JSONObject jResultat = new JSONObject(resultat);
								
								// Vérifier les messages disponibles
								if (!jResultat.isNull("status") && jResultat.getInt("status")==1)
								{
									if (!jResultat.isNull("message") && !jResultat.getString("message").trim().isEmpty())
									{
										// Il y a des messages
										m = jResultat.getString("message").trim();
										JSONObject jMessages = new JSONObject(m);
										int n=0;
										Iterator<?> oIterator = jMessages.keys();
								        while( oIterator.hasNext() )
								        {
								        	n++;
								            String cle = (String) oIterator.next();
											m = jMessages.getString(cle);
											JSONObject oMsg = new JSONObject(m);
											String strDate = oTools.getMaintenant();
											// A missing dateMessage, nomUser, userFrom, sujet or
											// msg key makes getString throw; that lands in the
											// catch below and stops polling.
											String d = oMsg.getString("dateMessage").trim();
											String e = oMsg.getString("nomUser").trim();
											// An empty date falls back to the current time, and an
											// empty sender name falls back to userFrom.
											if (!(d==null || d.isEmpty())) strDate=d;
											if (e==null || e.isEmpty()) e=oMsg.getString("userFrom").trim();
											MessagesCalbefen oMessage = new MessagesCalbefen
											(
												getApplicationContext(), 0, strDate, 
												e,
												oMsg.getString("sujet").trim(),
												oMsg.getString("msg").trim(), 0
											);
											oMessage.saveMessage();											
										}
										// n counts the saved messages, but the sound and the
										// notification happen once per reply, whatever the count.
										if (n>0)
										{
											Uri notificationSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
											Ringtone r = RingtoneManager.getRingtone(getApplicationContext(),notificationSound);
											r.play();
											// Faire un 'popup' pour avertir l'utilisateur de nouveaux messages
											NotificationCompat.Builder mBuilder = null;
											NotificationManager mNotificationManager;
											mNotificationManager = (NotificationManager)getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
											Intent notificationIntent = new Intent(ServiceBg.this, GestionMessagesActivity.class);
											PendingIntent contentIntent = PendingIntent.getActivity(ServiceBg.this, 0,notificationIntent,0);
											mBuilder = new NotificationCompat.Builder(getApplicationContext())
												.setContentIntent(contentIntent)
												.setSmallIcon(R.drawable.logo_calbefen)
												.setPriority(Notification.PRIORITY_MAX)
												.setContentTitle(getString(R.string.app_name))
												.setContentText(getString(R.string.mr_recus))
												.setVibrate(new long[]{100,250,100,500})
												.setAutoCancel(true);
											// A fixed id of 1 makes each new notification replace
											// the one before.
											mNotificationManager.notify(1,mBuilder.build());
										}
									}
								}
								
								// Vérifier si les modules ont changés
								String s = oConfig.getParam("allowedModulesUpdated");
								// allowedModules is refreshed when it was never stamped, or when
								// isPastDate or isPastHour(s, 2) treat the stored stamp as stale;
								// the stamp is renewed only when a non-empty list arrives.
								if (!jResultat.isNull("allowedModules") && (s==null || s.isEmpty() || oTools.isPastDate(s) || oTools.isPastHour(s, 2)))
								{
									m = jResultat.getString("allowedModules").trim();
									if (m!=null && !m.isEmpty())
									{
										oConfig.setParam("allowedModules", m);
										oConfig.setParam("allowedModulesUpdated", oTools.getMaintenant());
									}
								}
							}
			
							catch (JSONException ex)
							{
								// A parse error inside the callback also stops the periodic
								// polling.
								if (tStatus!=null) tStatus.cancel();
								if (tStatus!=null) tStatus.purge();
								Log.d(TAGLOG, "sendStatus(): interpreter() -> EncodingException: "+ex.getMessage());
							}
						}
					}
				};
				
				// Paired with finalTime, stamped just before the request is handed off.
				initialTime = System.nanoTime();
				// The callback is passed as the last argument and receives the server's reply
				// text.
				new Transmission2Calbefen(getApplicationContext(), 3, this.appOrigine, "status", oEnvoi, 0, oInterpreteResultatStatus);
			}
			
			catch (JSONException ex)
			{
				if (this.tStatus!=null) this.tStatus.cancel();
				if (this.tStatus!=null) this.tStatus.purge();
				Log.d(TAGLOG, "sendStatus() -> EncodingException: "+ex.getMessage());
			} 
			catch (Exception ex)
			{
				// Any other failure, for example while building the request, cancels polling in
				// the same way as a JSON error.
				if (this.tStatus!=null) this.tStatus.cancel();
				if (this.tStatus!=null) this.tStatus.purge();
				Log.d(TAGLOG, "sendStatus() -> Exception: "+ex.getMessage());
			} 
		}
	}
}
