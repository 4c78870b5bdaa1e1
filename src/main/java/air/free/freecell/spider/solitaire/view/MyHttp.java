package air.free.freecell.spider.solitaire.view;

import air.free.freecell.spider.solitaire.App;
import air.free.freecell.spider.solitaire.G;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;
import android.util.Base64;
import android.widget.Toast;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.io.File;
import java.io.FileOutputStream;

import my.DataIo;
import my.Envir;
import my.patch;

import org.nanohttpd.protocols.http.IHTTPSession;
import org.nanohttpd.protocols.http.response.Response;
import org.nanohttpd.protocols.http.response.Status;
import org.nanohttpd.webserver.SimpleWebServer;

public class MyHttp extends SimpleWebServer {

    /**
     * Prefix of request paths that are treated as native commands rather than files; it is matched
     * only at the start of the URI.
     */
    String dynamicPath = "/__js2app__";
    /**
     * Requests that start with this prefix are served from wwwroot after the prefix is removed.
     */
    String staticFilePath ;
    // the origin of the page that the app loads, the only page that may call native
    String homeOrigin;

    public MyHttp(int port, String staticFilePath, File wwwroot) {
        super("127.0.0.1", port, wwwroot, false);
        this.staticFilePath = staticFilePath;
        // {port} is replaced just as MainView_Web does it, so homeOrigin is the scheme plus
        // authority of the loaded page and matches the Origin header sent from that page.
        Uri home = Uri.parse(G.homeUrl.replace("{port}", String.valueOf(port)));
        this.homeOrigin = home.getScheme() + "://" + home.getEncodedAuthority();
    }

    // static file OR safemode call
    @Override
    public Response serve(IHTTPSession session) {
        String uri = session.getUri();
        String origin = session.getHeaders().get("origin");
        Response response;
        // A dynamic-path request is refused with 403 only when its Origin header exists and
        // differs from homeOrigin. A request with no Origin header falls through to the next
        // branch and runs the command.
        if(uri.indexOf(dynamicPath) == 0 && origin != null && !origin.equals(homeOrigin)) {
            response = Response.newFixedLengthResponse(Status.FORBIDDEN, "text/plain", uri);
        } else if(uri.indexOf(dynamicPath) == 0) {
            // The response body is whatever nativeCall returns, which is an empty string for
            // commands that only post UI work.
            uri = nativeCall(uri, DataIo.binToUtf8(session.getBody()));
            response = Response.newFixedLengthResponse(Status.OK, "text/plain", uri);
            response.addHeader("Access-Control-Allow-Origin", "*");
        } else if(uri.indexOf(staticFilePath) == 0) {
            // replace removes every occurrence of the prefix, not just the leading one, before
            // SimpleWebServer resolves the rest against wwwroot. For example, with the prefix
            // /www, /www/index.html becomes /index.html.
            uri = uri.replace(staticFilePath, "");
            session.setUri(uri);
            response = super.serve(session);
            response.addHeader("Access-Control-Allow-Origin", "*");
        } else {
            response = Response.newFixedLengthResponse(Status.NOT_FOUND, "text/plain", uri);
        }
        return response;
    }

    // safemode call native
    private String nativeCall(String path, String body) {
        // Fields are separated by ---WXD---, and the -1 limit keeps trailing empty fields, so
        // "saveData---WXD---k---WXD---" gives cmd saveData and params ["k", ""]. A command that
        // reads params[0] or params[1] needs that many fields after the command, or the index
        // throws.
        String[] infos = body.split("---WXD---", -1);
        final String cmd = infos[0];
        final String[] params = new String[infos.length - 1];
        for (int i = 0, len = params.length; i < len; i++) {
            params[i] = infos[i + 1];
        }
        // Unknown commands, and commands whose work is posted to the UI thread, leave this empty.
        // The posted work may run after the HTTP response has already been sent.
        String returnValue = "";
        if (cmd.equals("test")) {
            returnValue = "test success:" + params[0];
        } else if (cmd.equals("showTip")) {
            App.ins.currentActivity.runOnUiThread(new Runnable() {
                @Override public void run() { Toast.makeText(App.ins.currentActivity, params[0], Toast.LENGTH_LONG).show(); }
            });
        } else if (cmd.equals("showAd")) {
            if(G.showAd1) {
                App.ins.currentActivity.runOnUiThread(new Runnable() {
                    @Override public void run() { G.ad.Show(1); }
                });
            }
        } else if (cmd.equals("statIt")) {
            G.statIt(params[0]);
        } else if (cmd.equals("rateIt")) {
            App.ins.currentActivity.runOnUiThread(new Runnable() {
                @Override public void run() {
                    String url = G.convertUrlVar((String) G.conf.get("rateUrl"));
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_VIEW);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    Uri content_url = Uri.parse(url);
                    intent.setData(content_url);
                    App.ins.startActivity(intent);
                }
            });
        } else if (cmd.equals("getEnvir")) {
            returnValue = G.getEnvir(params[0]);
        } else if (cmd.equals("openLink")) {
            App.ins.currentActivity.runOnUiThread(new Runnable() {
                @Override public void run() {
                    Context context = App.ins.getApplicationContext();
                    Intent intent = new Intent(context, LinkView.class);
                    intent.putExtra("url", params[0]);
                    intent.putExtra("title", params[1]);
                    App.ins.currentActivity.startActivity(intent);
                }
            });
        } else if (cmd.equals("saveSnapshot")) {
            // The file name uses whole seconds, so two calls in the same second get the same path.
            final String writeUri = G.CACHE_ROOT_DIRECTORY.getAbsolutePath() + "/snapshot_" + System.currentTimeMillis() / 1000 + ".jpg";
            returnValue = writeUri;
            // params[0] holds Base64 image data. The decoded snapshot is placed above a share card
            // made of the app name and link, and the combined image is written synchronously
            // before the path goes back to the page.
            byte[] bin = Base64.decode(params[0], Base64.DEFAULT);
            Bitmap bmpSnapshot = BitmapFactory.decodeByteArray(bin, 0, bin.length);
            Bitmap bmpShareCard = createShareCard(Envir.getAppName(), G.convertUrlVar(G.getAppUrl()));
            Bitmap bmp = twoToOne(bmpSnapshot, bmpShareCard, Color.WHITE);
            bitmapToFile("snapshot", writeUri, bmp);
        } else if (cmd.equals("copyShareLink")) {
            App.ins.currentActivity.runOnUiThread(new Runnable() {
                @Override public void run() {
                    ClipboardManager clipboard = (ClipboardManager) App.ins.getSystemService(Context.CLIPBOARD_SERVICE);
                    ClipData clipdata = ClipData.newPlainText("text", G.convertUrlVar(G.getAppUrl()));
                    clipboard.setPrimaryClip(clipdata);
                }
            });
        } else if (cmd.equals("shareQrCode")) {
            // The card is written before a viewer is opened on it from the UI thread. writeUri is
            // final so that the Runnable can read it.
            final String writeUri = G.CACHE_ROOT_DIRECTORY.getAbsolutePath() + "/qrcode_" + System.currentTimeMillis() / 1000 + ".jpg";
            returnValue = writeUri;
            Bitmap bmp = createShareCard(Envir.getAppName(), G.convertUrlVar(G.getAppUrl()));
            bitmapToFile("qrcode", writeUri, bmp);
            App.ins.currentActivity.runOnUiThread(new Runnable() {
                @Override public void run() {
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_VIEW);
                    intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    intent.setDataAndType(Uri.fromFile(new File(writeUri)), "image/*");
                    App.ins.currentActivity.startActivity(intent);
                }
            });
        } else if (cmd.equals("shareImage")) {
            App.ins.currentActivity.runOnUiThread(new Runnable() {
                @Override public void run() {
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_VIEW);
                    intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    intent.setDataAndType(Uri.fromFile(new File(params[0])), "image/*");
                    App.ins.currentActivity.startActivity(intent);
                }
            });
        } else if (cmd.equals("saveData")) {
            // Values go to the private "data" preferences. commit writes synchronously, so a
            // readData that follows sees the new value.
            SharedPreferences.Editor editor = App.ins.getSharedPreferences("data", Context.MODE_PRIVATE).edit();
            editor.putString(params[0], params[1]);
            editor.commit();
        } else if (cmd.equals("readData")) {
            SharedPreferences sp = App.ins.getSharedPreferences("data", Context.MODE_PRIVATE);
            returnValue = sp.getString(params[0], null);
        }
        // readData yields null for a missing key; this line turns it into an empty string, so the
        // page always receives a string.
        if(returnValue == null) returnValue = "";
        return returnValue;
    }

    /**
     * Keeps one file per fileTag. The path last saved under that tag in the "recent" preferences
     * is deleted, and the new path is recorded before the write is attempted. Any file already at
     * fileUri is removed, and then the JPEG is written at quality 80. The file is made readable by
     * all so another app can open it. Returns the absolute path, or an empty string if any step
     * throws.
     */
    public static String bitmapToFile(String fileTag, String fileUri, Bitmap bmp) {
        String fileUrl = "";
        try {
            SharedPreferences sp = App.ins.getSharedPreferences("recent", Context.MODE_PRIVATE);
            String lastSnapshotName = sp.getString(fileTag, "");
            if (!(lastSnapshotName.isEmpty())) {
                File temp = new File(lastSnapshotName);
                temp.delete();
            }
            SharedPreferences.Editor editor = sp.edit();
            editor.putString(fileTag, fileUri);
            editor.commit();
            File file = new File(fileUri);
            file.delete();
            FileOutputStream fos = new FileOutputStream(file);
            bmp.compress(Bitmap.CompressFormat.JPEG, 80, fos);
            fos.flush();
            fos.close();
            file.setReadable(true, false);
            fileUrl = file.getAbsolutePath();
        } catch (Exception ex) {
            patch.trace("%s:%s", fileTag, ex.toString());
        }
        return fileUrl;
    }

    Bitmap createQrCode(String content) {
        Bitmap bitmap = null;
        try {
            int QR_WIDTH = 256, QR_HEIGHT = 256;
            // 生成二维矩阵,编码时指定大小,不要生成了图片以后再进行缩放,这样会模糊导致识别失败
            QRCodeWriter qrCodeWriter = new QRCodeWriter();
            BitMatrix matrix = qrCodeWriter.encode(content, BarcodeFormat.QR_CODE, QR_WIDTH, QR_HEIGHT);
            // 按矩阵逐点填充黑白像素
            int width = matrix.getWidth();
            // The matrix was requested square, so its width is used for both sides; RGB_565 is
            // enough for two colours.
            bitmap = Bitmap.createBitmap(width, width, Bitmap.Config.RGB_565);
            for (int y = 0; y < width; y++) {
                for (int x = 0; x < width; x++) {
                    if (matrix.get(x, y)) {
                        bitmap.setPixel(x, y, Color.BLACK);
                    } else {
                        bitmap.setPixel(x, y, Color.WHITE);
                    }
                }
            }
        } catch (Exception ex) {
        }
        // Returns null if encoding throws.
        return bitmap;
    }

    Bitmap createShareCard(String title, String url) {
        String url1 = url.replace("http://", "");
        Bitmap bmpQrCode = createQrCode(url);
        Paint paint1 = new Paint();
        paint1.setTextAlign(Paint.Align.LEFT);
        paint1.setColor(Color.BLACK);
        paint1.setTextSize(24);
        Rect bound1 = new Rect();
        paint1.getTextBounds(title, 0, title.length(), bound1);
        Paint paint2 = new Paint();
        paint2.setTextAlign(Paint.Align.LEFT);
        paint2.setColor(Color.BLUE);
        paint2.setTextSize(24);
        Rect bound2 = new Rect();
        paint2.getTextBounds(url1, 0, url1.length(), bound2);
        int txtHeight = bound1.height() + 2;
        // The height is the QR height plus two text rows. Both rows use the title's text height
        // plus 2, so the URL row takes the same height as the title row.
        Bitmap bmp = Bitmap.createBitmap(bmpQrCode.getWidth(), bmpQrCode.getHeight() + txtHeight + txtHeight, Bitmap.Config.RGB_565);
        bmp.eraseColor(Color.WHITE);
        int bmpWidth = bmp.getWidth(), bmpHeight = bmp.getHeight();
        // Text is centred horizontally: with a 256-wide QR code and a title 100 pixels wide, x1 =
        // (256 - 100) / 2 = 78.
        int x1 = (bmpWidth - bound1.width()) / 2,
                y1 = (txtHeight - bound1.height()) / 2;
        int x2 = (bmpWidth - bound2.width()) / 2,
                y2 = txtHeight + bmpHeight + (txtHeight - bound2.height()) / 2;
        Canvas cas = new Canvas(bmp);
        // The QR code is drawn one text row down, which leaves the top row for the title.
        cas.drawBitmap(bmpQrCode, 0, txtHeight, null);
        cas.drawText(title, x1, y1 + bound1.height() * 2, paint1);
        cas.drawText(url1, x2, y2 - bound2.height() * 2, paint2);
        return bmp;
    }

    /**
     * Stacks bitmap2 under bitmap1 on a bgcolor background; the result is as wide as bitmap1 and
     * as tall as both together. bitmap2 is centred, so a 256-wide card under a 720-wide snapshot
     * starts at x = 232. A wider bitmap2 gets a negative x and is clipped on both sides.
     */
    Bitmap twoToOne(Bitmap bitmap1, Bitmap bitmap2, int bgcolor) {
        int bmpWidth = bitmap1.getWidth();
        int bmpHeight = bitmap1.getHeight();
        int bitmap2_w = bitmap2.getWidth();
        int bitmap1_x = 0, bitmap1_y = 0,
                bitmap2_x = (bmpWidth - bitmap2_w) / 2, bitmap2_y = bmpHeight;
        bmpHeight += bitmap2.getHeight();
        Bitmap bmp = Bitmap.createBitmap(bmpWidth, bmpHeight, Bitmap.Config.RGB_565);
        bmp.eraseColor(bgcolor);
        Canvas cas = new Canvas(bmp);
        cas.drawBitmap(bitmap1, bitmap1_x, bitmap1_y, null);
        cas.drawBitmap(bitmap2, bitmap2_x, bitmap2_y, null);
        return bmp;
    }

}
