package com.calbefen.m_calbefen;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start in its host: opens the manifest's launcher activity in Robolectric, follows the
 * screens that it opens by itself as a user would see them, and prints the texts of the screen that
 * it lands on. The host is a French Canadian tablet (Banc.tablette()). Run with:
 * mvn -q test -Dtest=Demarrer
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "fr-rCA")
public class Demarrer {

    @Test
    public void lancerLApplication() throws Exception {
        Banc.tablette();
        Intent intent = Banc.app().getPackageManager().getLaunchIntentForPackage(Banc.app().getPackageName());
        Activity ecran = null;
        for (int i = 0; intent != null && i < 5; i++) {
            ecran = Banc.ouvrir(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
            intent = null;
            // the screens that it opens by itself; the system's (the permission requests) stay aside
            for (Intent suivant; (suivant = shadowOf(ecran).getNextStartedActivity()) != null; ) {
                if (suivant.getComponent() != null) intent = suivant;
            }
        }
        System.out.println("=== " + ecran.getClass().getSimpleName() + " : " + ecran.getTitle());
        imprimer(ecran.getWindow().getDecorView());
        String dialogue = Banc.dialogue();
        if (!dialogue.isEmpty()) System.out.println("[dialogue] " + dialogue);
    }

    private static void imprimer(View v) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView) {
            TextView t = (TextView) v;
            String texte = t.getText().length() > 0 || !(t instanceof EditText) ? t.getText().toString()
                    : "(" + t.getHint() + ")";
            if (!texte.isEmpty()) System.out.println((t instanceof EditText ? "  [_] " : "  ") + texte);
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) imprimer(((ViewGroup) v).getChildAt(i));
        }
    }
}
