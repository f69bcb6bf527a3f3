/*
 * Drives MainActivity under Robolectric the way a user would: it launches the activity, finds
 * views by their visible German text, types into fields, clicks, and idles the main looper so that
 * posted work runs. Tests seed the "label-o-matic" preferences before launch and read them
 * afterwards to check what was saved. They read the private status TextView by reflection to see
 * outcomes. Network tests put a loopback ServerSocket in place of the printer and wait for the
 * background job by polling until the buttons are enabled again. Validation messages from render
 * are checked on the static method alone.
 */
package de.zaltenia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.CompletableFuture;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * "Zeta" comes before "alpha" here, and alpha asks for 5000 copies, so the pick test can show
     * case-insensitive sorting and the reset of an out-of-range count to 3.
     */
    private static final String TEMPLATES = "[{\"name\":\"Zeta\",\"heading\":\"Gruppe Z\",\"contents\":\"1 x Z\",\"copies\":7},"
            + "{\"name\":\"alpha\",\"heading\":\"Gruppe Alpha\",\"contents\":\"2 x A\",\"copies\":5000}]";
    /**
     * The controller is kept so a test can drive pause, stop and destroy before relaunching.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    private SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("label-o-matic", Context.MODE_PRIVATE);
    }

    /**
     * setup() takes the activity through create, start, resume and visible, so the default preview
     * has already been rendered when this returns.
     */
    private void launch() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    /**
     * Depth-first search that returns the first TextView whose text matches exactly, or null.
     * Buttons and EditTexts are TextViews too, so an input whose content equals the text would
     * also match. Callers dereference the result, so a missing view fails with a
     * NullPointerException.
     */
    private static View find(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    private View view(String text) {
        return find(activity.getWindow().getDecorView(), text);
    }

    /** A field is the view after its label; copies sits between the "−" and "+" buttons. */
    private EditText field(String label) {
        // Labels are found in their upper-cased German form, so "Port" is looked up as "PORT". The
        // "−" is U+2212, not a hyphen. This only works while each input is the next sibling of its
        // label in the same parent.
        View anchor = view(label.equals("copies") ? "−" : label.toUpperCase(java.util.Locale.GERMAN));
        ViewGroup parent = (ViewGroup) anchor.getParent();
        return (EditText) parent.getChildAt(parent.indexOfChild(anchor) + 1);
    }

    private void click(String text) {
        view(text).performClick();
        // Without idling, anything the click handler posted would not have run before the
        // assertions.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Static and package-private so it can also be called from outside the tests here with a bare
     * activity. A missing field becomes an AssertionError, so a renamed field fails the test
     * loudly.
     */
    static String status(MainActivity activity) {
        try {
            java.lang.reflect.Field field = MainActivity.class.getDeclaredField("status");
            field.setAccessible(true);
            return ((TextView) field.get(activity)).getText().toString();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private String status() {
        return status(activity);
    }

    private ImageView preview() {
        // The preview image is taken to be the second child of the card that holds the
        // "DRUCKVORSCHAU" heading.
        ViewGroup card = (ViewGroup) view("DRUCKVORSCHAU").getParent();
        return (ImageView) card.getChildAt(1);
    }

    /** Idles the main looper until the worker's result has reached the buttons again. */
    private void awaitWorker() throws InterruptedException {
        // Polls at most 500 times, 20 ms apart, which is about 10 s. The enabled "Verbindung
        // testen" button is the signal that the result was posted back, and idling lets that post
        // run.
        for (int i = 0; i < 500 && !view("Verbindung testen").isEnabled(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(view("Verbindung testen").isEnabled());
    }

    private AlertDialog dialog() {
        // Idle first so that a dialog shown through a posted task exists before the latest one is
        // fetched.
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    @Test public void startShowsThemedFormWithDefaultsAndPreview() {
        launch();
        assertNotNull(view("label-o-matic"));
        assertEquals("9100", field("Port").getText().toString());
        assertEquals("Gruppe A", field("Überschrift / Gruppe").getText().toString());
        assertEquals("2 x Halterung\n4 x Schraube M8\n1 x Montageanleitung", field("Paketinhalt – ein Eintrag pro Zeile").getText().toString());
        assertEquals("3", field("copies").getText().toString());
        assertEquals("Vorschau aktualisiert.", status());
        assertNotNull(preview().getDrawable());
    }

    @Test public void corruptTemplateStoreIsReportedAndLeavesNoTemplates() {
        // "{kaputt" is not a JSON array, so loading fails, and the template list stays empty
        // instead of crashing.
        prefs().edit().putString("templates", "{kaputt").commit();
        launch();
        assertEquals("Vorlagen konnten nicht geladen werden.", status());
        click("Vorlage auswählen");
        assertEquals("Noch keine Vorlagen. Einen Namen eingeben und Speichern wählen.", status());
    }

    @Test public void formIsSavedAfterTypingPausesAndOnPause() {
        launch();
        field("Überschrift / Gruppe").setText("Gruppe B");
        // Saving is debounced: nothing is stored 400 ms after typing, but it is stored by 500 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertNull(prefs().getString("heading", null));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals("Gruppe B", prefs().getString("heading", null));
        // The host is changed and the activity paused straight away, so this value can only reach
        // storage through the pause path, not the typing delay.
        field("Drucker-IP oder Hostname").setText("drucker.local");
        controller.pause().stop().destroy();
        launch();
        assertEquals("drucker.local", field("Drucker-IP oder Hostname").getText().toString());
        assertEquals("Gruppe B", field("Überschrift / Gruppe").getText().toString());
    }

    @Test public void copiesStepperClampsAndRestartsFromThree() {
        launch();
        // Each row is start text, button, expected text. "1" with minus stays 1, "999" with plus
        // stays 999, and unparseable "abc" restarts at 3, so plus gives 4.
        String[][] cases = {{"1", "−", "1"}, {"999", "+", "999"}, {"abc", "+", "4"}};
        for (String[] c : cases) {
            field("copies").setText(c[0]);
            click(c[1]);
            assertEquals(c[0] + c[1], c[2], field("copies").getText().toString());
        }
    }

    @Test public void previewRendersAndEditingDropsIt() {
        launch();
        field("Paketinhalt – ein Eintrag pro Zeile").setText("1 x Karton");
        // Any edit drops the rendered preview until Vorschau is pressed again.
        assertNull(preview().getDrawable());
        click("Vorschau");
        assertEquals("Vorschau aktualisiert.", status());
        assertEquals(800, preview().getDrawable().getIntrinsicWidth());
        assertEquals(1200, preview().getDrawable().getIntrinsicHeight());
        // A single space counts as an empty heading, so the text is trimmed before it is checked,
        // and a failed render also clears the old preview.
        field("Überschrift / Gruppe").setText(" ");
        click("Vorschau");
        assertEquals("Bitte eine Überschrift eingeben.", status());
        assertNull(preview().getDrawable());
    }

    @Test public void renderRefusesWhatCannotBePrinted() {
        // Only blank lines give no entry, 20000 characters are too long, and 60 short lines will
        // not fit readably.
        String[][] cases = {
            {"Gruppe", " \n\n  ", "Bitte mindestens einen Inhaltseintrag eingeben."},
            {"Gruppe", "x".repeat(20000), "Der Text ist zu lang. Bitte kürzen."},
            {"Gruppe", "1 x Teil\n".repeat(60), "Der Text passt nicht lesbar auf das Etikett. Bitte kürzen."},
        };
        for (String[] c : cases) {
            try {
                MainActivity.render(c[0], c[1]);
                // AssertionError is not an IllegalArgumentException, so it escapes the catch and a
                // render that succeeds fails the test.
                throw new AssertionError("rendered: " + c[2]);
            } catch (IllegalArgumentException e) {
                assertEquals(c[2], e.getMessage());
            }
        }
    }

    @Test public void connectionTestBlocksButtonsAndBackThenReports() throws Exception {
        launch();
        field("Drucker-IP oder Hostname").setText("127.0.0.1");
        // Port 0 lets the OS choose a free port. The OS completes the connection into the backlog
        // of 5 even though accept() is never called.
        try (ServerSocket server = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
            field("Port").setText(String.valueOf(server.getLocalPort()));
            click("Verbindung testen");
            // Both buttons are disabled as soon as the job starts, before the worker finishes.
            assertFalse(view("Verbindung testen").isEnabled());
            assertFalse(view("Drucken").isEnabled());
            // Back is refused while a network job is running; the activity shows a message and
            // does not finish.
            activity.onBackPressed();
            assertEquals("Bitte warten, bis der Netzwerkauftrag abgeschlossen ist.", status());
            assertFalse(activity.isFinishing());
            awaitWorker();
            assertEquals("TCP-Verbindung erfolgreich. Es wurde nichts gedruckt.", status());
            assertTrue(view("Drucken").isEnabled());
        }
    }

    @Test public void networkErrorsAndInputErrorsAreReported() throws Exception {
        launch();
        // The empty host is reported before the port is looked at.
        click("Verbindung testen");
        assertEquals("Bitte eine Drucker-IP oder einen Hostnamen eingeben.", status());
        field("Drucker-IP oder Hostname").setText("127.0.0.1");
        // 65536 is one past the largest TCP port.
        for (String port : new String[]{"abc", "65536"}) {
            field("Port").setText(port);
            click("Verbindung testen");
            assertEquals(port, "Bitte einen gültigen Port eingeben.", status());
        }
        int closed;
        // The port is bound and then released at once, so connecting to it is most likely refused
        // and reported with the "Fehler: " prefix.
        try (ServerSocket server = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
            closed = server.getLocalPort();
        }
        field("Port").setText(String.valueOf(closed));
        click("Verbindung testen");
        awaitWorker();
        assertTrue(status(), status().startsWith("Fehler: "));
        // 1000 is rejected before any connection is made; the limit is 1 to 999.
        field("copies").setText("1000");
        click("Drucken");
        assertEquals("Bitte 1 bis 999 Exemplare eingeben.", status());
        field("copies").setText("2");
        click("Drucken");
        awaitWorker();
        // A failed print adds a hint to check the printer, because part of the job may already
        // have been sent.
        assertTrue(status(), status().startsWith("Fehler: ") && status().endsWith(" Vor erneutem Drucken den Drucker prüfen."));
    }

    @Test public void printSendsEncodedLabel() throws Exception {
        launch();
        field("Drucker-IP oder Hostname").setText("127.0.0.1");
        field("copies").setText("2");
        try (ServerSocket server = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
            field("Port").setText(String.valueOf(server.getLocalPort()));
            // transferTo reads to end of stream, so received completes only after the app has
            // closed its side of the connection.
            CompletableFuture<String> received = CompletableFuture.supplyAsync(() -> {
                try (Socket socket = server.accept(); InputStream in = socket.getInputStream()) {
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    in.transferTo(out);
                    return out.toString(StandardCharsets.US_ASCII);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            });
            click("Drucken");
            awaitWorker();
            assertEquals("Auftrag für 2 Etiketten gesendet. Physischer Druck nicht bestätigt.", status());
            String label = received.get();
            // 800 pixels make 100 bytes per row, and 1200 rows make 120000 bytes, sent as 240000
            // hex characters.
            String header = "^XA^PW800^LL1200^LH0,0^FO0,0^GFA,120000,120000,100,";
            assertTrue(label.startsWith(header));
            assertTrue(label.endsWith("^FS^PQ2,0,1,N^XZ"));
            String bitmap = label.substring(header.length(), label.length() - "^FS^PQ2,0,1,N^XZ".length());
            assertEquals(240000, bitmap.length());
            // The top-left corner is white, while at least one non-zero hex digit proves something
            // dark was drawn.
            assertTrue(bitmap.startsWith("0000"));
            assertTrue(bitmap.chars().anyMatch(c -> c != '0'));
        }
    }

    @Test public void saveTemplateNeedsNameAndPrintableLabelAndAsksBeforeReplacing() throws Exception {
        launch();
        // The name is checked first, then the heading, and then the label must render.
        click("Speichern");
        assertEquals("Bitte einen Vorlagennamen eingeben.", status());
        field("Vorlagenname").setText("Kiste");
        field("Überschrift / Gruppe").setText("");
        click("Speichern");
        assertEquals("Bitte eine Überschrift eingeben.", status());
        field("Überschrift / Gruppe").setText("Gruppe K");
        click("Speichern");
        assertEquals("Vorlage gespeichert: Kiste", status());
        // Names match case-insensitively, so "KISTE" replaces "Kiste" only after confirmation and
        // keeps the new spelling.
        field("Vorlagenname").setText("KISTE");
        field("copies").setText("9");
        click("Speichern");
        AlertDialog dialog = dialog();
        assertEquals("Vorlage ersetzen?", shadowOf(dialog).getTitle().toString());
        // The dialog buttons take their text colours from OmaticTheme.
        assertEquals(OmaticTheme.PAPER_STRONG, dialog.getButton(AlertDialog.BUTTON_POSITIVE).getCurrentTextColor());
        assertEquals(OmaticTheme.INK, dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getCurrentTextColor());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Vorlage gespeichert: KISTE", status());
        JSONArray stored = new JSONArray(prefs().getString("templates", ""));
        assertEquals(1, stored.length());
        assertEquals("KISTE", stored.getJSONObject(0).getString("name"));
        assertEquals("Gruppe K", stored.getJSONObject(0).getString("heading"));
        assertEquals(9, stored.getJSONObject(0).getInt("copies"));
    }

    @Test public void pickTemplateListsSortedNamesAndFillsForm() {
        prefs().edit().putString("templates", TEMPLATES).commit();
        launch();
        click("Vorlage auswählen");
        AlertDialog dialog = dialog();
        // Case-insensitive order puts "alpha" before "Zeta"; plain String ordering would reverse
        // them.
        assertEquals(Arrays.asList("alpha", "Zeta"), Arrays.asList(shadowOf(dialog).getItems()));
        shadowOf(dialog).clickOnItem(0);
        assertEquals("alpha", field("Vorlagenname").getText().toString());
        assertEquals("Gruppe Alpha", field("Überschrift / Gruppe").getText().toString());
        // The stored 5000 is outside 1 to 999, so loading falls back to 3 copies.
        assertEquals("3", field("copies").getText().toString());
        assertNotNull(preview().getDrawable());
        assertEquals("Vorlage geladen: alpha · 3 Exemplare", status());
    }

    @Test public void deleteTemplateAsksAndKeepsFormText() throws Exception {
        prefs().edit().putString("templates", TEMPLATES).commit();
        launch();
        // "nix" matches no stored template, so deletion is refused.
        field("Vorlagenname").setText("nix");
        click("Löschen");
        assertEquals("Bitte eine gespeicherte Vorlage auswählen.", status());
        // "zeta" finds "Zeta" case-insensitively.
        field("Vorlagenname").setText("zeta");
        click("Löschen");
        AlertDialog dialog = dialog();
        assertEquals("Vorlage löschen?", shadowOf(dialog).getTitle().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Vorlage gelöscht. Aktueller Text bleibt erhalten.", status());
        // Only the name field is cleared; the heading and contents stay as typed.
        assertEquals("", field("Vorlagenname").getText().toString());
        assertEquals("Gruppe A", field("Überschrift / Gruppe").getText().toString());
        JSONArray stored = new JSONArray(prefs().getString("templates", ""));
        assertEquals(1, stored.length());
        assertEquals("alpha", stored.getJSONObject(0).getString("name"));
    }
}
