/*
 * Runs a screen where a user builds a supply pre-order: a sector is chosen in the spinner, an item
 * code is typed and looked up, then a quantity is entered. The quantity is scaled by the item's
 * multiple and checked against its limits. onResume wires the listeners after initControls has
 * found the views and the Produits helper, and focus moves the form forward from sector to item to
 * quantity. addItem2PreOrder saves an accepted line through Produits and rebuilds the table of
 * unsynchronised rows. The fields idSecteur, idItem, multiple, minimum and maximum carry the
 * current lookup between listeners, and cleanForm resets them by level.
 */
package com.calbefen.m_calbefen;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class PreOrderdSuppliesActivity extends AppCompatActivity {
	private final String TAGLOG = "PreOrderdSuppliesAct";
	private Context contexte;
	private Outils oTools;
	private Configuration oConfig;
	private Produits oProduit;
	private InputMethodManager inputKey;

	private String idCompagnie;
	private String idUsager;
	private String idEntrepot;
	private String nomEntrepot;

	private String idSecteur;
	private TextView tvEntrepot;
	private TextView tvUser;
	private TableLayout tabItems;
	private ScrollView scItems;
	private EditText etIdItem;
	private TextView tvMultiple;
	private TextView tvMinimum;
	private TextView tvMaximum;
	private EditText etQteRequise;
	private Spinner spSecteurs;
	/**
	 * Code of the item last looked up by showItemDetail; the quantity watcher compares it to the
	 * item field so that Add is offered only for that item.
	 */
	private String idItem;
	private TextWatcher qteWatcher;

	/**
	 * Limits of the current item, parsed from the lookup result and reset to zero by cleanForm(1).
	 */
	private double multiple;
	private double minimum;
	private double maximum;
	/**
	 * Typed quantity times multiple, as saved; it is also reused as a scratch value while the
	 * table is rebuilt.
	 */
	private double qteRequise;

	private Button btn_sync;
	private Button btn_add;
	private Button btn_exit;

	/**
	 * Keeps the activity as the context handed to toasts and to the input method service.
	 */
	public PreOrderdSuppliesActivity() {
		contexte = this;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		// Views and listeners are set up in onResume, so they are refreshed each time the screen
		// comes back.
		setContentView(R.layout.activity_pre_orderd_supplies);

	}

	@Override
	protected void onResume() {
		super.onResume();
		
		// initControls must run first, because every listener below uses the views it finds.
		initControls();
		
		// Focusing the spinner restarts the whole entry, clearing the sector, the item and the
		// quantity.
		spSecteurs.setOnFocusChangeListener( new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if ( hasFocus ) {
					cleanForm( 0 );
				}
			}
		});
		spSecteurs.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// Position 0 holds the prompt text. A selection whose trimmed text is empty or
				// longer than five characters is refused: idSecteur is cleared and the user is
				// told to choose a sector.
				idSecteur = parent.getItemAtPosition(position).toString().trim();
				if ( idSecteur != null && !idSecteur.isEmpty() &&  idSecteur.length() <= 5 ) {
					etIdItem.requestFocus();
				} else {
					idSecteur = "";
					oTools.msgToast( contexte,  getString( R.string.msg_necessaire )+" "+getString( R.string.msg_choisir_secteur ), true );
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});
		
		// Entering the item field hides the previous item's limits. While no valid sector is held,
		// by the same five-character rule, it sends focus back to the spinner.
		etIdItem.setOnFocusChangeListener( new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if ( hasFocus ) {
					tvMultiple.setText( "" );
					tvMinimum.setText( "" );
					tvMaximum.setText( "" );
					if ( idSecteur == null || idSecteur.isEmpty() ||  idSecteur.length() > 5 ) {
						oTools.msgToast( contexte,  getString( R.string.msg_necessaire )+" "+getString( R.string.msg_choisir_secteur ), true );
						spSecteurs.requestFocus();
					}
				}
			}
		});
		etIdItem.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean handled = false;
				if ( actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_GO || actionId == EditorInfo.IME_ACTION_NEXT) {
					showItemDetail();
					handled = true;
				}
				return handled;
			}
		});
		etIdItem.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				boolean handled = false;
				// Enter and Tab are handled only on key release; a Tab press is consumed.
				if ( (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_ENTER)
						|| keyCode == KeyEvent.KEYCODE_TAB) {
					if (event.getAction() != KeyEvent.ACTION_UP) return true;
					showItemDetail();
					handled = true;
				}
				return handled;
			}
		});
		
		// Text watchers add up rather than replace one another, so this one is registered only
		// once across resumes, while the setOn listeners are simply replaced each time.
		if ( qteWatcher == null ) {
			qteWatcher = new TextWatcher() {
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
				
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {}
				
				@Override
				public void afterTextChanged(Editable s) {
					// Adding is offered once a quantity is typed for the item last looked up.
					btn_add.setEnabled(s.length() > 0 && idItem != null && !idItem.isEmpty()
							&& idItem.equals( etIdItem.getText().toString().trim() ));
				}
			};
			etQteRequise.addTextChangedListener( qteWatcher );
		}
		etQteRequise.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean handled = false;
				if ( actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_GO || actionId == EditorInfo.IME_ACTION_NEXT) {
					// Done does what the Add button does, and only once it is offered.
					if ( btn_add.isEnabled() ) addItem2PreOrder();
					handled = true;
				}
				return handled;
			}
		});
		
		btn_add.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				addItem2PreOrder();
			}
		});
		btn_sync.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				syncPreOrderSupp();
			}
		});
		btn_exit.setOnClickListener(new View.OnClickListener() {
			int items = 0;
			@Override
			public void onClick(View v) {
				exit_app();
			}
		});
	}

	/**
	 * Finds views and helpers lazily, so repeated resumes reuse them. On each call it still
	 * reloads the configuration values, refills the sectors and empties the table.
	 */
	private void initControls() {
		if ( oTools == null ) {
			oTools = (Outils) getApplication();
		}
		if ( oConfig == null ) {
			oConfig = new Configuration(this);
		}
		idCompagnie = oConfig.getParam("idCompagnie");
		idEntrepot = oConfig.getParam("idEntrepot");
		idUsager = oConfig.getParam("idUsager");
		if ( oProduit == null ) {
			oProduit = new Produits( this );
		}
		if ( inputKey == null ) {
			inputKey = (InputMethodManager)contexte.getSystemService( Context.INPUT_METHOD_SERVICE );
		}
		if ( tabItems == null ) {
			tabItems  = (TableLayout) findViewById( R.id.comm_supp_tab_items );
		}
		if ( scItems == null ) {
			scItems  = (ScrollView) findViewById( R.id.comm_supp_sc_items );
		}
		if ( tvEntrepot == null ) {
			tvEntrepot = (TextView) findViewById(R.id.tv_comm_supp_entrepot);
		}
		if ( tvUser == null ) {
			tvUser = (TextView) findViewById(R.id.tv_comm_supp_user);
		}
		if ( tvMultiple == null ) {
			tvMultiple = (TextView) findViewById( R.id.comm_supp_mult );
		}
		if ( tvMinimum == null ) {
			tvMinimum = (TextView) findViewById( R.id.comm_supp_min );
		}
		if ( tvMaximum == null ) {
			tvMaximum = (TextView) findViewById( R.id.comm_supp_max );
		}

		String tmpNomEntrepot = oConfig.getParam("nomEntrepot");
		String tmpNomUsager	  = oConfig.getParam("nomUsager");
		// An empty or missing name leaves the layout's own text in place.
		if (tmpNomEntrepot != null && !tmpNomEntrepot.isEmpty()) {
			tvEntrepot.setText( tmpNomEntrepot );
		}
		if (tmpNomUsager != null && !tmpNomUsager.isEmpty()) {
			tvUser.setText( tmpNomUsager );
		}

		if ( etIdItem == null ) {
			etIdItem = (EditText) findViewById( R.id.comm_supp_item );
		}
		if ( etQteRequise == null ) {
			etQteRequise = (EditText) findViewById( R.id.comm_supp_qte );
		}
		if ( spSecteurs == null ) {
			spSecteurs = (Spinner) findViewById( R.id.comm_supp_location );
		}
		// Needs spSecteurs and oProduit, so it comes after both are set.
		remplirSpinnerSecteurs();

		if ( btn_sync == null ) {
			btn_sync = (Button) findViewById(R.id.btn_comm_supp_synchro);
		}
		if ( btn_add == null ) {
			btn_add = (Button) findViewById(R.id.btn_comm_supp_add);
		}
		if ( btn_exit == null ) {
			btn_exit = (Button) findViewById(R.id.btn_comm_supp_exit);
		}

		// The table is rebuilt only by addItem2PreOrder, so after a resume it stays empty until
		// the next item is added. cleanForm uses btn_add, so this comes after the buttons are
		// found.
		tabItems.removeAllViews();
		cleanForm(0);
	}

	/**
	 * Levels fall through: 0 clears sector, item and quantity; 1 clears item and quantity and
	 * disables Add; 2 clears only the quantity. Focus then goes to the field to fill next. For
	 * example, cleanForm(2) after a rejected quantity keeps the item and its limits and returns to
	 * the quantity field.
	 */
	private void cleanForm(int niveau) {
		switch ( niveau ) {
			case 0:
				idSecteur = "";
				spSecteurs.setSelection( 0 );
			case 1:
				idItem = "";
				multiple = 0;
				minimum = 0;
				maximum = 0;
				etIdItem.setText( "" );
				tvMultiple.setText( "" );
				tvMinimum.setText( "" );
				tvMaximum.setText( "" );
				btn_add.setEnabled(false);
			case 2:
				qteRequise = 0;
				etQteRequise.setText( "" );
				break;

		}
		if ( niveau == 0 ){
			spSecteurs.requestFocus();
			return;
		}
		if ( niveau == 1 ) {
			etIdItem.requestFocus();
			return;
		}
		if ( niveau == 2) {
			etQteRequise.requestFocus();
			return;
		}
	}

	/**
	 * Builds the spinner from the sectors Produits returns, with the prompt inserted at index 0,
	 * so the returned list must accept that insert. With no sectors the adapter stays null and the
	 * spinner stays empty until the callback calls this again.
	 */
	private void remplirSpinnerSecteurs() {
		idSecteur = "";
		spSecteurs.setAdapter( null );
		// The first visit downloads the supplies; the list is filled again once they are in.
		List sectors  = oProduit.getSuppliesSectors(new InterfaceBooleenne() {
			@Override
			public void wasMade(boolean fait) {
				remplirSpinnerSecteurs();
			}
		});
		if ( sectors.size() > 0 ) {
			sectors.add( 0, getString( R.string.msg_choisir_secteur ) );
			ArrayAdapter dataAdapter = new ArrayAdapter<String>(PreOrderdSuppliesActivity.this, android.R.layout.simple_spinner_item, sectors );
			dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			spSecteurs.setAdapter(dataAdapter);
			spSecteurs.setEnabled(true);
			spSecteurs.setFocusable(true);
			spSecteurs.setFocusableInTouchMode(true);
			spSecteurs.requestFocusFromTouch();
			// A count above one means at least one real sector besides the prompt, so the user is
			// asked to pick one.
			if ( spSecteurs.getAdapter().getCount() > 1 ) {
				oTools.msgToast( PreOrderdSuppliesActivity.this, getString( R.string.lb_sel_sector ), true );
			}
			spSecteurs.setSelection( 0 );
		}
	}

	/**
	 * Looks up the typed code in the chosen sector. The result holds multiple, minimum and maximum
	 * in its first three entries; these are shown, parsed into the fields, and focus moves to the
	 * quantity. An empty code does nothing.
	 */
	private void showItemDetail() {
		idItem = etIdItem.getText().toString().trim();
		if ( idItem != null && ! idItem.isEmpty()) {
			ArrayList<String> item = oProduit.getSupply4Sector( idItem, idSecteur );
			if ( item != null && item.size() >= 3 ) {
				tvMultiple.setText(item.get(0));
				tvMinimum.setText(item.get(1));
				tvMaximum.setText(item.get(2));
				multiple = Double.valueOf( tvMultiple.getText().toString() );
				minimum = Double.valueOf( tvMinimum.getText().toString() );
				maximum = Double.valueOf( tvMaximum.getText().toString() );
				etQteRequise.requestFocus();
			} else {
				oTools.msgToast( contexte,  getString( R.string.msg_nofound_item ), true );
				// An unknown code clears the item and the quantity and returns focus to the item
				// field.
				cleanForm(1);
			}
		}
	}

	/**
	 * Example: multiple 12, minimum 12, maximum 48. Typing 3 gives 36, which is saved. Typing 5
	 * gives 60, above the maximum, so a toast is shown and only the quantity is cleared.
	 */
	private void addItem2PreOrder() {
		double qteSaisie;
		try {
			// Empty or non-numeric text is dropped by clearing the quantity field.
			qteSaisie = Double.valueOf( etQteRequise.getText().toString().trim() );
		} catch ( NumberFormatException e ) {
			cleanForm(2);
			return;
		}
		qteRequise = multiple * qteSaisie;
		Log.d(TAGLOG, "addItem2PreOrder() -> multiple="+ multiple + " -> minimum="+minimum+" -> maximum="+maximum+" -> qteBrute="+qteSaisie+" -> qteRequise="+qteRequise );
		if ( qteRequise >= minimum && qteRequise <= maximum ) {
			//Cacher le clavier virtuel
			inputKey.hideSoftInputFromInputMethod( etQteRequise.getWindowToken(), 0 );
			inputKey.hideSoftInputFromWindow( etQteRequise.getWindowToken(), 0 );

			oProduit.savePreorderSupply( idSecteur, idItem, qteRequise );
			// The cursor columns read are item code, sector, quantity and a sync flag; only rows
			// whose flag is "0" are listed.
			Cursor rows = oProduit.getAllPreorderSupplies();
			if ( rows != null && rows.moveToFirst() ) {
				// Sync is enabled whenever the cursor has any row, even if every row is skipped
				// below.
				btn_sync.setEnabled(true);
				//Vider le tableau
				tabItems.removeAllViews();
				int i = 0;
				// A continue in this do-while still advances the cursor, since it jumps to the
				// while test.
				do {
					// Seules les lignes non synchronisées sont affichées
					if ( !rows.getString(3).equals("0") ) { continue; }

					// These fields are reused as scratch values while the table is rebuilt.
					// cleanForm(1) afterwards clears idItem and qteRequise. The row's sector stays
					// local, so the chosen sector is kept for the next item.
					idItem = rows.getString(0);
					String secteur = rows.getString(1);
					qteRequise = rows.getDouble(2);
					// i counts shown rows only, so skipped rows leave no gaps: shown rows get ids
					// 101, 102, 103 and keep alternating colours.
					i = i + 1;

					TableRow trBody = new TableRow(this);
					trBody.setId(100 + i);

					// Even rows are tinted blue and odd rows are white.
					if (i % 2 == 0) {
						trBody.setBackgroundColor( Color.argb(255, 193, 226, 238) );
					} else {
						trBody.setBackgroundColor( Color.WHITE );
					}

					TextView col1 = new TextView( this );
					col1.setText( secteur );
					col1.setGravity( Gravity.LEFT );
					trBody.addView( col1 );

					TextView col2 = new TextView( this );
					col2.setText( idItem );
					col2.setGravity( Gravity.CENTER );
					trBody.addView( col2 );

					TextView col3 = new TextView( this );
					col3.setText( Double.toString( qteRequise ) );
					col3.setGravity( Gravity.RIGHT );
					col3.setTypeface(null, Typeface.BOLD);
					col3.setTextColor(Color.argb(0xff, 0x00, 0x00, 0x00));
					trBody.addView( col3 );
					//Ajout de la ligne au tableau
					tabItems.addView(trBody);
				} while( rows.moveToNext() );
				rows.close();
			}
			// After a save the item and quantity are cleared but the sector is kept, ready for the
			// next item.
			cleanForm(1);
		} else {
			// Only the bound that was crossed is reported; the quantity is cleared either way.
			if ( qteRequise < minimum ) {
				oTools.msgToast( contexte, getString( R.string.msg_qte_plus_ptti ), true);
			} else if ( qteRequise > maximum ) {
				oTools.msgToast( contexte, getString( R.string.msg_qte_plus_grand ), true);
			}
			cleanForm(2);
		}
	}

	/**
	 * Posts the send to the main thread's queue, so it runs after the current event. Only on
	 * success are the table and the whole form cleared and Sync disabled; on failure the rows stay
	 * as they were.
	 */
	private void syncPreOrderSupp() {
		Handler handler = new Handler( Looper.getMainLooper() );
		handler.post( new Runnable() {
			@Override
			public void run() {
				oProduit.sendPreorderSupplies2Calbefen(new InterfaceBooleenne() {
					@Override
					public void wasMade(boolean resultat) {
						if( resultat ) {
							tabItems.removeAllViews();
							cleanForm(0);
							btn_sync.setEnabled(false);
						}
					}
				});
			}
		});
	}

	/**
	 * With pending rows, exit starts a sync instead of closing, so the screen stays open. It
	 * closes only on a later press while the pending count is zero.
	 */
	private void exit_app() {
		if ( oProduit.compterPreorderSupply() > 0 ) {
			oTools.msgToast( contexte, getString( R.string.msg_nosync ), true);
			syncPreOrderSupp();
		} else {
			finish();
		}
	}

}
