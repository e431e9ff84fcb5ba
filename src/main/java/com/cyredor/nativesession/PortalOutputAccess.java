package com.cyredor.nativesession;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintManager;
import android.speech.RecognizerIntent;
import android.util.Base64;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import com.getcapacitor.BridgeActivity;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Set;

import org.json.JSONObject;

final class PortalOutputAccess {
    private final ActivityResultLauncher<Intent> export;
    private final ActivityResultLauncher<Intent> recognize;

    private String id = "";
    private String name = "";
    private String mime = "";
    private int size;
    private int index;
    private ByteArrayOutputStream bytes;
    private byte[] complete;
    private Uri destination;
    private boolean choosing;
    private boolean voice;
    private boolean returned;
    private boolean printing;
    private String voiceResult;

    interface Boundary {
        WebView view();
        boolean ready();
        void completed();
    }

    private final BridgeActivity activity;
    private final Boundary boundary;

    PortalOutputAccess(BridgeActivity activity, Boundary boundary) {
        this.activity = activity;
        this.boundary = boundary;
        export = activity.getActivityResultRegistry().register("voowin.portal.export.v1", new ActivityResultContracts.StartActivityForResult(), result -> {
            destination = result.getResultCode() == Activity.RESULT_OK && result.getData() != null ? result.getData().getData() : null;
            returned = true;
            boundary.completed();
        });
        recognize = activity.getActivityResultRegistry().register("voowin.portal.voice.v1", new ActivityResultContracts.StartActivityForResult(), result -> {
            voiceResult = "";
            if (result.getResultCode() == Activity.RESULT_OK && result.getData() != null) {
                ArrayList<String> values = result.getData().getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
                if (values != null && !values.isEmpty()) {
                    voiceResult = values.get(0);
                }
            }
            returned = true;
            boundary.completed();
        });
    }

    boolean pending() {
        return choosing || voice || printing;
    }

    JSONObject capabilities() {
        JSONObject body = new JSONObject();
        try {
            Intent speech = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
            body.put("voice", speech.resolveActivity(activity.getPackageManager()) != null);
            body.put("print", activity.getSystemService(Context.PRINT_SERVICE) != null && activity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_PRINTING));
        } catch (Exception ignored) {}
        return body;
    }

    void message(JSONObject event) throws Exception {
        if (!boundary.ready()) return;
        switch (event.optString("type")) {
            case "print" -> {
                if (pending()) return;
                PrintManager manager = (PrintManager) activity.getSystemService(Context.PRINT_SERVICE);
                PrintDocumentAdapter delegate = boundary.view().createPrintDocumentAdapter("VOOWIN");
                printing = true;
                // Wraps the WebView adapter so the session learns when printing has finished.
                manager.print("VOOWIN", new PrintDocumentAdapter() {
                    @Override public void onStart() { delegate.onStart(); }
                    @Override public void onLayout(PrintAttributes oldAttributes, PrintAttributes newAttributes, CancellationSignal cancellationSignal, LayoutResultCallback callback, Bundle metadata) { delegate.onLayout(oldAttributes, newAttributes, cancellationSignal, callback, metadata); }
                    @Override public void onWrite(PageRange[] pages, ParcelFileDescriptor destination, CancellationSignal cancellationSignal, WriteResultCallback callback) { delegate.onWrite(pages, destination, cancellationSignal, callback); }
                    @Override public void onFinish() { delegate.onFinish(); printing = false; boundary.completed(); }
                }, new PrintAttributes.Builder().build());
            }
            case "voice" -> {
                if (pending()) return;
                voice = true;
                returned = false;
                Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
                        .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
                        .putExtra(RecognizerIntent.EXTRA_LANGUAGE, "es-DO")
                        .putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1)
                        .putExtra(RecognizerIntent.EXTRA_PROMPT, "VOOWIN · Dicta y revisa antes de enviar");
                recognize.launch(intent);
            }
            case "voice-cancel" -> { voice = false; voiceResult = null; returned = false; }
            case "download-start" -> {
                if (pending() || bytes != null) return;
                String nextMime = event.optString("mime");
                String nextName = event.optString("name");
                String nextId = event.optString("id");
                int nextSize = event.optInt("size");
                if (!nextId.matches("[a-f0-9-]{36}") || nextSize < 1 || nextSize > 8_388_608 || nextName.isBlank() || nextName.length() > 150 || nextName.matches(".*[\\\\/\\r\\n\\u0000].*") || !Set.of("application/pdf","image/png","image/jpeg","image/webp","text/csv","text/plain","application/msword","application/vnd.openxmlformats-officedocument.wordprocessingml.document","application/vnd.ms-excel","application/vnd.openxmlformats-officedocument.spreadsheetml.sheet").contains(nextMime)) throw new Exception();
                id = nextId; name = nextName; mime = nextMime; size = nextSize; index = 0; bytes = new ByteArrayOutputStream(nextSize);
            }
            case "download-chunk" -> {
                if (bytes == null || !id.equals(event.optString("id")) || event.optInt("index", -1) != index) throw new Exception();
                String value = event.optString("value");
                if (value.length() > 44_000 || !value.matches("[A-Za-z0-9+/]*={0,2}")) throw new Exception();
                byte[] part = Base64.decode(value, Base64.NO_WRAP);
                if (part.length > 32_768 || bytes.size() + part.length > size) throw new Exception();
                bytes.write(part); Arrays.fill(part, (byte) 0); index++;
            }
            case "download-end" -> {
                if (bytes == null || !id.equals(event.optString("id")) || bytes.size() != size) throw new Exception();
                complete = bytes.toByteArray(); bytes.reset(); bytes = null; choosing = true; returned = false;
                export.launch(new Intent(Intent.ACTION_CREATE_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType(mime).putExtra(Intent.EXTRA_TITLE, name));
            }
            case "capability-error" -> notice("No se pudo preparar el archivo. Vuelve a intentarlo.");
        }
    }

    void deliver() {
        if (!boundary.ready() || !returned) return;
        if (voice) {
            String value = voiceResult == null ? "" : voiceResult;
            voice = false; returned = false; voiceResult = null;
            boundary.view().evaluateJavascript("window.__voowinVoiceResult?.(" + JSONObject.quote(value.substring(0, Math.min(value.length(), 600))) + ")", null);
            return;
        }
        if (!choosing) return;
        try {
            if (destination != null && "content".equals(destination.getScheme()) && complete != null) {
                try (OutputStream output = activity.getContentResolver().openOutputStream(destination, "w")) {
                    if (output == null) throw new Exception();
                    output.write(complete); output.flush();
                }
                notice("Documento guardado en la ubicación elegida.");
            }
        } catch (Exception ignored) {
            notice("No se pudo guardar el documento.");
        } finally {
            cancel();
        }
    }

    void notice(String text) { Toast.makeText(activity, text, Toast.LENGTH_LONG).show(); }

    void cancel() {
        id = ""; name = ""; mime = "";
        if (complete != null) Arrays.fill(complete, (byte) 0);
        complete = null;
        if (bytes != null) bytes.reset();
        bytes = null;
        choosing = false; voice = false; returned = false; printing = false; voiceResult = null; destination = null;
    }

    void destroy() { cancel(); export.unregister(); recognize.unregister(); }
}
