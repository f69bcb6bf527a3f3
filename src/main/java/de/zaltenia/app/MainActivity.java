/*
 * Builds a one-screen form for composing a package label, previewing it as an 800×1200 bitmap and
 * sending it over raw TCP to a network printer. The form's text is kept in SharedPreferences
 * through a debounced save and restored on start. Named templates are held in a JSON array inside
 * those same preferences. render() is the single layout routine behind the preview, the template
 * check and the print job. Network work runs on a single worker thread guarded by the busy flag,
 * and results come back to the main thread through the handler.
 */
package de.zaltenia.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.InputType;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.view.Gravity;
import android.view.View;
import android.view.WindowInsets;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends Activity {
    private EditText address,port,heading,contents,copies,templateName;
    private ImageView preview;
    private Bitmap previewBitmap;
    private TextView status;
    private Button print,test;
    private SharedPreferences prefs;
    /**
     * Array of objects with name, heading, contents and copies keys; template edits build a new
     * array and swap it in, so the old reference can be restored if saving fails.
     */
    private JSONArray templates=new JSONArray();
    /**
     * Main-thread handler used both for the 500 ms debounced save and for posting worker results
     * back to the UI.
     */
    private final Handler handler=new Handler(Looper.getMainLooper());
    private final ExecutorService worker=Executors.newSingleThreadExecutor();
    /**
     * Runs the 14-second timer that closes a socket stuck in connect or write.
     */
    private final ScheduledExecutorService watchdog=Executors.newSingleThreadScheduledExecutor();
    private final Runnable saveLater=this::save;
    /**
     * True while fields are filled in code, so the text watchers neither schedule a save nor clear
     * the preview for those programmatic changes.
     */
    private boolean loading=true;
    /**
     * Only touched on the main thread; it blocks a second send and the back button until the
     * worker posts its result.
     */
    private boolean busy=false;
    /**
     * Volatile because the posted result callback checks it to avoid touching views after
     * onDestroy.
     */
    private volatile boolean destroyed=false;
    /**
     * Written by the worker and read by onDestroy on the main thread, which closes it to unblock a
     * pending connect or write.
     */
    private volatile Socket activeSocket;
    private OmaticTheme theme;

    @Override public void onCreate(Bundle b) {
        super.onCreate(b);
        theme=new OmaticTheme(this);
        getWindow().setStatusBarColor(OmaticTheme.PAPER);
        getWindow().setNavigationBarColor(OmaticTheme.PAPER);
        getWindow().getDecorView().setSystemUiVisibility(
            View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR|View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
        prefs=getSharedPreferences("label-o-matic",MODE_PRIVATE);
        ScrollView scroll=new ScrollView(this);
        scroll.setFillViewport(true);
        scroll.setBackgroundColor(OmaticTheme.PAPER);
        LinearLayout root=new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        int pad=dp(16);
        root.setPadding(pad,pad,pad,pad);
        scroll.addView(root);
        setContentView(scroll);
        // Pads the scroll view by the system-bar insets; API 30 and later use WindowInsets.Type,
        // while older versions fall back to the per-side system window getters.
        scroll.setOnApplyWindowInsetsListener((view,insets)->{
            if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.R){
                Insets bars=insets.getInsets(WindowInsets.Type.systemBars());
                view.setPadding(bars.left,bars.top,bars.right,bars.bottom);
            }else{
                view.setPadding(insets.getSystemWindowInsetLeft(),insets.getSystemWindowInsetTop(),
                    insets.getSystemWindowInsetRight(),insets.getSystemWindowInsetBottom());
            }
            return insets;
        });

        theme.brand(root);
        LinearLayout c=theme.card(root);
        address=field(c,"Drucker-IP oder Hostname",false); address.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_URI);
        port=field(c,"Port",false); port.setInputType(InputType.TYPE_CLASS_NUMBER);
        theme.field(address); theme.field(port);
        test=button(c,"Verbindung testen",()->send(false));

        c=theme.card(root);
        templateName=field(c,"Vorlagenname",false);
        button(c,"Vorlage auswählen",this::pickTemplate);
        LinearLayout tr=row(c);
        button(tr,"Speichern",this::saveTemplate); button(tr,"Löschen",this::deleteTemplate);

        c=theme.card(root);
        heading=field(c,"Überschrift / Gruppe",true); heading.setMinLines(2);
        contents=field(c,"Paketinhalt – ein Eintrag pro Zeile",true); contents.setMinLines(5);
        label(c,"Exemplare");
        LinearLayout cr=row(c);
        button(cr,"−",()->stepCopies(-1));
        copies=new EditText(this); copies.setInputType(InputType.TYPE_CLASS_NUMBER); copies.setSingleLine(true); copies.setSelectAllOnFocus(true);
        theme.field(copies); copies.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams cp=new LinearLayout.LayoutParams(dp(72),dp(48));
        cp.setMargins(dp(6),dp(6),dp(6),0); cr.addView(copies,cp);
        button(cr,"+",()->stepCopies(1));
        LinearLayout ar=row(c);
        button(ar,"Vorschau",this::updatePreview);
        print=button(ar,"Drucken",()->send(true));
        theme.button(print,true);

        status=label(root,"");
        status.setTypeface(theme.body); status.setTextColor(OmaticTheme.MUTED); status.setLetterSpacing(0); status.setTextSize(14);
        preview=new ImageView(this); preview.setBackgroundColor(Color.WHITE); preview.setAdjustViewBounds(true); preview.setScaleType(ImageView.ScaleType.FIT_CENTER);
        c=theme.card(root);
        label(c,"Druckvorschau");
        c.addView(preview,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT));

        // Restoring saved values happens while loading is still true and before the watchers are
        // attached, so none of these setText calls triggers a save.
        address.setText(prefs.getString("address",""));
        port.setText(prefs.getString("port","9100"));
        heading.setText(prefs.getString("heading","Gruppe A"));
        contents.setText(prefs.getString("contents","2 x Halterung\n4 x Schraube M8\n1 x Montageanleitung"));
        copies.setText(prefs.getString("copies","3"));
        templateName.setText(prefs.getString("templateName",""));
        loading=false;
        android.text.TextWatcher w=new android.text.TextWatcher(){
            public void beforeTextChanged(CharSequence s,int start,int count,int after){}
            // Each keystroke cancels the pending save and schedules a new one, so a save runs only
            // once typing has paused for 500 ms.
            public void onTextChanged(CharSequence s,int start,int before,int count){if(!loading){handler.removeCallbacks(saveLater);handler.postDelayed(saveLater,500);}}
            public void afterTextChanged(Editable s){}
        };
        for(EditText e:new EditText[]{address,port,heading,contents,copies,templateName})e.addTextChangedListener(w);
        android.text.TextWatcher pw=new android.text.TextWatcher(){
            public void beforeTextChanged(CharSequence s,int start,int count,int after){}
            // Any edit to heading or contents drops the preview, so the displayed image never
            // shows text that differs from the fields.
            public void onTextChanged(CharSequence s,int start,int before,int count){if(!loading)clearPreview();}
            public void afterTextChanged(Editable s){}
        };
        heading.addTextChangedListener(pw); contents.addTextChangedListener(pw);
        // Shows a preview of the restored text at once; an empty heading or body shows the
        // validation message instead.
        updatePreview();
        // On a corrupt stored string, templates stays the empty array from the field initializer,
        // and the status line reports the failure; it runs after the preview, whose message
        // would otherwise replace it.
        try{templates=new JSONArray(prefs.getString("templates","[]"));}catch(Exception e){status.setText("Vorlagen konnten nicht geladen werden.");}
    }

    /**
     * Converts dp to pixels with the screen density, e.g. dp(16) at density 2.75 gives round(44.0)
     * = 44.
     */
    private int dp(int v){return Math.round(v*getResources().getDisplayMetrics().density);}
    private TextView label(LinearLayout p,String s){TextView t=new TextView(this);t.setText(s.toUpperCase(Locale.GERMAN));theme.label(t);p.addView(t);return t;}
    private EditText field(LinearLayout p,String hint,boolean multi){label(p,hint);EditText e=new EditText(this);e.setSingleLine(!multi);if(multi){e.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_FLAG_CAP_SENTENCES|InputType.TYPE_TEXT_FLAG_MULTI_LINE);e.setGravity(Gravity.TOP);}theme.field(e);p.addView(e,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT));return e;}
    private LinearLayout row(LinearLayout p){LinearLayout r=new LinearLayout(this);r.setOrientation(LinearLayout.HORIZONTAL);p.addView(r);return r;}
    /**
     * Children of a horizontal row get width 0 with weight 1, so they share the row equally with 3
     * dp side margins; in a vertical parent they fill the width.
     */
    private Button button(LinearLayout p,String s,Runnable r){Button b=new Button(this);b.setText(s);theme.button(b,false);b.setOnClickListener(v->r.run());boolean h=p.getOrientation()==LinearLayout.HORIZONTAL;LinearLayout.LayoutParams l=new LinearLayout.LayoutParams(h?0:LinearLayout.LayoutParams.MATCH_PARENT,dp(48),h?1:0);l.setMargins(h?dp(3):0,dp(6),h?dp(3):0,0);p.addView(b,l);return b;}
    private void showDialog(AlertDialog.Builder b){AlertDialog d=b.create();d.setOnShowListener(x->theme.dialog(d));d.show();}
    /**
     * Accepts only an integer from 1 to 999 and throws with a user-facing message otherwise, so
     * callers can show getMessage() directly.
     */
    private int copies(){try{int n=Integer.parseInt(copies.getText().toString());if(n>=1&&n<=999)return n;}catch(Exception ignored){}throw new IllegalArgumentException("Bitte 1 bis 999 Exemplare eingeben.");}
    /**
     * An unparsable or out-of-range value restarts from 3 before stepping, and the result is
     * clamped, e.g. "abc" with +1 gives 4 and 999 with +1 stays 999.
     */
    private void stepCopies(int d){int n=3;try{n=copies();}catch(Exception ignored){}copies.setText(String.valueOf(Math.max(1,Math.min(999,n+d))));}
    /**
     * commit() writes synchronously and reports success, which the template code needs in order to
     * roll back; during loading it does nothing and reports success.
     */
    private boolean save(){
        if(loading)return true;
        boolean saved=prefs.edit()
            .putString("address",address.getText().toString())
            .putString("port",port.getText().toString())
            .putString("heading",heading.getText().toString())
            .putString("contents",contents.getText().toString())
            .putString("copies",copies.getText().toString())
            .putString("templateName",templateName.getText().toString())
            .putString("templates",templates.toString())
            .commit();
        if(!saved)status.setText("Die Einstellungen konnten nicht gespeichert werden.");
        return saved;
    }
    /**
     * Case-insensitive lookup returning the first matching index or -1, skipping entries that are
     * not JSON objects.
     */
    private int find(String n){for(int i=0;i<templates.length();i++) if(templates.optJSONObject(i)!=null&&n.equalsIgnoreCase(templates.optJSONObject(i).optString("name")))return i;return -1;}
    private void pickTemplate(){
        if(templates.length()==0){status.setText("Noch keine Vorlagen. Einen Namen eingeben und Speichern wählen.");return;}
        // Names are sorted for display, so a tapped index points into this sorted list and find()
        // maps the name back to its position in templates.
        ArrayList<String>names=new ArrayList<>();for(int i=0;i<templates.length();i++){JSONObject o=templates.optJSONObject(i);if(o!=null)names.add(o.optString("name"));}Collections.sort(names,String.CASE_INSENSITIVE_ORDER);
        showDialog(new AlertDialog.Builder(this).setTitle("Vorlage auswählen").setItems(names.toArray(new String[0]),(d,i)->{
            // The loading flag stops the four setText calls from each clearing the preview and
            // scheduling a save; a stored copies value outside 1 to 999 becomes 3.
            JSONObject o=templates.optJSONObject(find(names.get(i)));if(o==null)return;loading=true;templateName.setText(o.optString("name"));heading.setText(o.optString("heading"));contents.setText(o.optString("contents"));int n=o.optInt("copies",3);copies.setText(String.valueOf(n>=1&&n<=999?n:3));loading=false;updatePreview();if(save())status.setText("Vorlage geladen: "+o.optString("name")+" · "+copies.getText()+" Exemplare");
        }).setNegativeButton("Abbrechen",null));
    }
    private void saveTemplate(){
        String n=templateName.getText().toString().trim();if(n.isEmpty()){status.setText("Bitte einen Vorlagennamen eingeben.");return;}
        // Checks copies and a full render before storing, so a template that could not be printed
        // is never saved; the test bitmap is recycled at once.
        try{copies();render(heading.getText().toString(),contents.getText().toString()).recycle();}catch(Exception e){status.setText(e.getMessage());return;}
        // Drops any entry with the same name, ignoring case, then appends the new one. The field
        // values are read when this runs, which may be after the confirm dialog closes.
        Runnable r=()->{JSONArray old=templates,u=new JSONArray();for(int i=0;i<templates.length();i++){JSONObject o=templates.optJSONObject(i);if(o!=null&&!n.equalsIgnoreCase(o.optString("name")))u.put(o);}try{u.put(new JSONObject().put("name",n).put("heading",heading.getText().toString()).put("contents",contents.getText().toString()).put("copies",copies()));}catch(Exception e){status.setText(e.getMessage());return;}templates=u;if(!save()){templates=old;return;}status.setText("Vorlage gespeichert: "+n);};
        if(find(n)>=0)showDialog(new AlertDialog.Builder(this).setTitle("Vorlage ersetzen?").setMessage(n).setPositiveButton("Ersetzen",(d,i)->r.run()).setNegativeButton("Abbrechen",null));else r.run();
    }
    private void deleteTemplate(){
        String n=templateName.getText().toString().trim();if(find(n)<0){status.setText("Bitte eine gespeicherte Vorlage auswählen.");return;}
        // Rebuilds the array without the named entry and restores the old array if commit fails;
        // the form text stays, and only the name field is cleared.
        showDialog(new AlertDialog.Builder(this).setTitle("Vorlage löschen?").setMessage(n).setPositiveButton("Löschen",(d,i)->{JSONArray old=templates,u=new JSONArray();for(int j=0;j<templates.length();j++){JSONObject o=templates.optJSONObject(j);if(o!=null&&!n.equalsIgnoreCase(o.optString("name")))u.put(o);}templates=u;if(!save()){templates=old;return;}templateName.setText("");save();status.setText("Vorlage gelöscht. Aktueller Text bleibt erhalten.");}).setNegativeButton("Abbrechen",null));
    }
    private void clearPreview(){preview.setImageDrawable(null);if(previewBitmap!=null){previewBitmap.recycle();previewBitmap=null;}}
    /**
     * The new bitmap is rendered before clearPreview recycles the old one, so a render error
     * leaves no stale image and the exception text goes to status.
     */
    private void updatePreview(){try{Bitmap b=render(heading.getText().toString(),contents.getText().toString());clearPreview();previewBitmap=b;preview.setImageBitmap(b);status.setText("Vorschau aktualisiert.");}catch(Exception e){clearPreview();status.setText(e.getMessage());}}

    /**
     * Lays out black text in a 720 px column, the 800 px label minus 40 px on each side;
     * anti-aliasing is off so glyph edges stay solid black instead of grey.
     */
    private static StaticLayout text(String s,float size,boolean bold){TextPaint p=new TextPaint();p.setColor(Color.BLACK);p.setTextSize(size);p.setTypeface(Typeface.create("sans-serif",bold?Typeface.BOLD:Typeface.NORMAL));p.setAntiAlias(false);return StaticLayout.Builder.obtain(s,0,s.length(),p,720).setAlignment(Layout.Alignment.ALIGN_NORMAL).setIncludePad(true).setLineSpacing(0,1).build();}
    /**
     * Blank body lines are dropped and the rest trimmed and bulleted, e.g. " 4 x Schraube \n\n"
     * becomes "•  4 x Schraube". Body sizes are tried from 42 down to 24 in steps of 2, with the
     * heading at 1.7 times that but never below 48 (42 gives 71.4, 28 gives 48). The first size
     * where the padded heading fits in 330 px and heading plus body plus 100 fit in 1120 is drawn.
     * A heading height of 100 puts the rule at y 160 and the body at 188.
     */
    public static Bitmap render(String heading,String body){heading=heading.trim();if(heading.isEmpty())throw new IllegalArgumentException("Bitte eine Überschrift eingeben.");if(heading.length()+body.length()>20000)throw new IllegalArgumentException("Der Text ist zu lang. Bitte kürzen.");StringBuilder b=new StringBuilder();for(String l:body.split("\\r?\\n"))if(!l.trim().isEmpty()){if(b.length()>0)b.append('\n');b.append("•  ").append(l.trim());}if(b.length()==0)throw new IllegalArgumentException("Bitte mindestens einen Inhaltseintrag eingeben.");for(int s=42;s>=24;s-=2){StaticLayout h=text(heading,Math.max(48,s*1.7f),true),i=text(b.toString(),s,false);int hh=h.getHeight()+12,bh=i.getHeight()+12;if(hh<=330&&hh+bh+100<=1120){Bitmap img=Bitmap.createBitmap(800,1200,Bitmap.Config.ARGB_8888);Canvas c=new Canvas(img);c.drawColor(Color.WHITE);c.save();c.translate(40,40);h.draw(c);c.restore();int y=40+hh+20;Paint rule=new Paint();rule.setColor(Color.BLACK);rule.setStrokeWidth(3);c.drawLine(40,y,760,y,rule);c.save();c.translate(40,y+28);i.draw(c);c.restore();return img;}}throw new IllegalArgumentException("Der Text passt nicht lesbar auf das Etikett. Bitte kürzen.");}

    /**
     * Test mode only opens and closes a TCP connection; print mode also sends the encoded label.
     */
    private void send(boolean printMode){
        if(busy)return;
        String host=address.getText().toString().trim();if(host.isEmpty()){status.setText("Bitte eine Drucker-IP oder einen Hostnamen eingeben.");return;}
        // The port and copies are checked and the label is rendered on the main thread, so input
        // errors are shown before any network work starts; a NumberFormatException from the port
        // gets its own message.
        int p;int n;Bitmap image=null;try{p=Integer.parseInt(port.getText().toString());if(p<1||p>65535)throw new IllegalArgumentException("Bitte einen gültigen Port eingeben.");n=printMode?copies():3;if(printMode)image=render(heading.getText().toString(),contents.getText().toString());}catch(Exception e){status.setText(e instanceof NumberFormatException?"Bitte einen gültigen Port eingeben.":e.getMessage());return;}
        // Saves the current fields first, then disables both network buttons until the worker
        // posts its result.
        save();busy=true;print.setEnabled(false);test.setEnabled(false);status.setText(printMode?"Druckauftrag wird gesendet …":"Verbindung wird geprüft …");
        // The bitmap now belongs to the worker, which recycles it in its finally block whatever
        // the outcome.
        final Bitmap img=image;
        worker.execute(()->{String out;try{
            // Reads the whole 800×1200 ARGB image into one int array, then converts the encoder's
            // text output to US-ASCII bytes.
            byte[] data=null;if(printMode){int[] px=new int[800*1200];img.getPixels(px,0,800,0,0,800,1200);data=LabelCodec.encode(px,800,1200,n).getBytes(StandardCharsets.US_ASCII);}
            try(Socket s=new Socket()){activeSocket=s;AtomicBoolean slow=new AtomicBoolean(false);
                // closes the socket when connecting and sending take too long
                ScheduledFuture<?> timer=watchdog.schedule(()->{slow.set(true);try{s.close();}catch(IOException ignored){}},14,TimeUnit.SECONDS);
                // Connect has its own 4-second limit inside the 14-second watchdog. If the
                // watchdog closed the socket but the write still returned, the slow flag turns
                // that into a timeout error. The timer is cancelled and activeSocket cleared on
                // every path.
                try{s.connect(new InetSocketAddress(host,p),4000);if(printMode){s.getOutputStream().write(data);s.getOutputStream().flush();}if(slow.get())throw new IOException("Zeitüberschreitung beim Senden.");}finally{timer.cancel(false);activeSocket=null;}}
            out=printMode?"Auftrag für "+n+" Etiketten gesendet. Physischer Druck nicht bestätigt.":"TCP-Verbindung erfolgreich. Es wurde nichts gedruckt.";
        }catch(Exception e){out="Fehler: "+e.getMessage()+(printMode?" Vor erneutem Drucken den Drucker prüfen.":"");}
        finally{if(img!=null)img.recycle();}String result=out;handler.post(()->{if(destroyed)return;busy=false;print.setEnabled(true);test.setEnabled(true);status.setText(result);});});
    }

    /**
     * Runs any pending debounced save at once, so edits made in the last 500 ms are not lost when
     * the screen leaves.
     */
    @Override protected void onPause(){handler.removeCallbacks(saveLater);save();super.onPause();}
    /**
     * Back does nothing while a send is running, so the job is not cut off by leaving the screen.
     */
    @Override public void onBackPressed(){if(busy){status.setText("Bitte warten, bis der Netzwerkauftrag abgeschlossen ist.");return;}super.onBackPressed();}
    /**
     * Closes any open socket so a blocked worker call fails quickly. The executors are then
     * stopped, and pending handler posts are removed so no result callback reaches the destroyed
     * views.
     */
    @Override protected void onDestroy(){destroyed=true;handler.removeCallbacksAndMessages(null);Socket s=activeSocket;if(s!=null)try{s.close();}catch(IOException ignored){}worker.shutdownNow();watchdog.shutdownNow();clearPreview();super.onDestroy();}
}
