/*
 * Passes calls from the Cocos2d-x game layer to Android. cocos_call takes a function name and a
 * parameter string, runs the matching platform action, and returns a string result. Actions that
 * touch views or start activities are posted to the current activity's UI thread, so those calls
 * return an empty string at once. The share features render a QR code of the app link
 * (createQrCode) and frame it with the app name and link (createShareCard). They may stack that
 * card under a game screenshot (twoToOne), then write it as a JPEG in the cache directory
 * (bitmapToFile) before opening it in an image viewer.
 */
package my;

import air.free.freecell.spider.solitaire.App;
import air.free.freecell.spider.solitaire.G;
import air.free.freecell.spider.solitaire.view.LinkView;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;
import android.widget.Toast;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.io.File;
import java.io.FileOutputStream;

import org.cocos2dx.lib.Cocos2dxRenderer;

public class Bridge
{
    public static void test(String arg) {
        patch.trace("Bridge.test:%s", arg);
    }

    public static String
    cocos_call(String funcName, String params) {
        // Fields are joined with the ---WXD--- separator. The limit of -1 keeps trailing empty
        // fields, so "url---WXD---" yields two elements, the second one empty.
        String[] ps = params.split("---WXD---", -1);
        patch.trace("native_call: %s %s", funcName, params);
        // Stays empty for any action without a result and for an unknown funcName.
        String str = "";
        if(funcName.equals("test")) {
            str = "test success:" + ps[0];
        } else if(funcName.equals("getArgv")) {
            str = G.getArgv();
        } else if(funcName.equals("showTip")) {
            // A Toast must be shown on the UI thread; ps is effectively final, so the Runnable can
            // still read ps[0] after this method has returned.
            App.ins.currentActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(App.ins.currentActivity, ps[0], Toast.LENGTH_LONG).show();
                }
            });
        } else if(funcName.equals("showAd")) {
            // The ad is shown only while G.showAd1 is set; otherwise this call does nothing.
            if(G.showAd1) {
                App.ins.currentActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        G.ad.Show(1);
                    }
                });
            }
        } else if(funcName.equals("statIt")) {
            G.statIt(ps[0]);
        } else if(funcName.equals("rateIt")) {
            App.ins.currentActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    String url = G.convertUrlVar((String) G.conf.get("rateUrl"));
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_VIEW);
                    // The activity is started from the application object rather than from an
                    // activity, and Android requires FLAG_ACTIVITY_NEW_TASK for that.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    Uri content_url = Uri.parse(url);
                    intent.setData(content_url);
                    App.ins.startActivity(intent);
                }
            });
        } else if(funcName.equals("getEnvir")) {
            str = G.getEnvir(ps[0]);
        } else if(funcName.equals("appExit")) {
            // Unlike the UI actions, exit runs directly on the calling thread.
            App.ins.exit(App.ins.currentActivity);
        } else if(funcName.equals("openLink")) {
            // Needs params with at least two fields: the url first, then the page title.
            App.ins.currentActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Context context = App.ins.getApplicationContext();
                    Intent intent = new Intent(context, LinkView.class);
                    intent.putExtra("url", ps[0]);
                    intent.putExtra("title", ps[1]);
                    App.ins.currentActivity.startActivity(intent);
                }
            });
        } else if(funcName.equals("getSnapshotUri")) {
            // Only builds a path in the cache directory named after the current time in seconds,
            // as snapshot_<seconds>.jpg. No file is written, and two calls within the same second
            // return the same path.
            str = G.CACHE_ROOT_DIRECTORY.getAbsolutePath() + "/snapshot_"
                                + System.currentTimeMillis()/1000 + ".jpg";
        } else if(funcName.equals("saveSnapshot")) {
            // Captures nothing itself: it hands a callback to the renderer through its static
            // snapshot field. The bitmap arrives later in onComplete, so this call returns an
            // empty string.
            Cocos2dxRenderer.snapshot = new Cocos2dxRenderer.SnapshotCallback() {
                @Override
                public void onComplete(Bitmap bmp) {
                    final String writeUri = G.CACHE_ROOT_DIRECTORY.getAbsolutePath()
                        + "/snapshot_" + System.currentTimeMillis()/1000 + ".jpg";
                    // The share card goes under the screenshot and the result is saved under the
                    // recent key "snapshot", which deletes the previous snapshot file. It is then
                    // shown through the shareImage branch, with the path as its single field.
                    Bitmap qrBmp = Bridge.createShareCard(Envir.getAppName(), G.convertUrlVar(G.getAppUrl()));
                    bmp = Bridge.twoToOne(bmp, qrBmp, Color.WHITE);
                    Bridge.bitmapToFile("snapshot", writeUri, bmp);
                    Bridge.cocos_call("shareImage", writeUri);
                }
            };
        } else if(funcName.equals("copyShareLink")) {
            App.ins.currentActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ClipboardManager clipboard = (ClipboardManager) App.ins.getSystemService(Context.CLIPBOARD_SERVICE);
                    // The copied text is the app link after G.convertUrlVar, the same link the QR
                    // code encodes.
                    ClipData clipdata = ClipData.newPlainText("text", G.convertUrlVar(G.getAppUrl()));
                    clipboard.setPrimaryClip(clipdata);
                }
            });
        } else if(funcName.equals("shareQrCode")) {
            // Unlike saveSnapshot, the card is built and written on the calling thread. The file
            // therefore exists before the viewer starts, and its path is returned to the caller.
            final String writeUri = G.CACHE_ROOT_DIRECTORY.getAbsolutePath()
                                    + "/qrcode_" + System.currentTimeMillis()/1000 + ".jpg";
            str = writeUri;
            Bitmap qrBmp = Bridge.createShareCard(Envir.getAppName(), G.convertUrlVar(G.getAppUrl()));
            Bridge.bitmapToFile("qrcode", writeUri, qrBmp);
            App.ins.currentActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_VIEW);
                    // Lets the viewer read the file Uri; bitmapToFile also makes the file readable
                    // by all users.
                    intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    Uri content_url = Uri.fromFile(new File(writeUri));
                    intent.setDataAndType(content_url, "image/*");
                    App.ins.currentActivity.startActivity(intent);
                }
            });
        } else if(funcName.equals("shareImage")) {
            App.ins.currentActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_VIEW);
                    intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    // ps[0] is an absolute file path, as passed by saveSnapshot.
                    Uri content_url = Uri.fromFile(new File(ps[0]));
                    intent.setDataAndType(content_url, "image/*");
                    App.ins.currentActivity.startActivity(intent);
                }
            });
        } else if(funcName.equals("saveData")) {
            // saveData and readData share the private "data" preferences file, with ps[1] stored
            // under the key ps[0].
            SharedPreferences sp = App.ins.getSharedPreferences("data", Context.MODE_PRIVATE);
            SharedPreferences.Editor edit = sp.edit();
            edit.putString(ps[0], ps[1]);
            // commit writes synchronously, so a readData right after sees the new value.
            edit.commit();
        } else if(funcName.equals("readData")) {
            SharedPreferences sp = App.ins.getSharedPreferences("data", Context.MODE_PRIVATE);
            // A missing key gives null, which is turned into an empty string below.
            str = sp.getString(ps[0], null);
        }
        // Keeps the bridge's result non-null for every funcName.
        if(str == null) {
            str = "";
        }
        return str;
    }

    /**
     * Builds a white RGB_565 card: the QR code of url, one text line above it for name and one
     * below for the link. Both bands are sized from the name's text bounds plus a 2-pixel gap.
     * With a 256-pixel QR code and an 18-pixel-high name, lineHeight is 20 and the card is 256 by
     * 296. Each line is centered horizontally: a 200-pixel-wide name starts at (256 - 200)/2 = 28.
     */
    public static Bitmap
	createShareCard(String name, String url)
	{
        String shortUrl = url.replace("http://", "");
        Bitmap qrBmp = createQrCode(url);
        Paint namePaint = new Paint();
        namePaint.setTextAlign(Paint.Align.LEFT);
        namePaint.setColor(Color.BLACK);
        namePaint.setTextSize(24);
        Rect textBounds1 = new Rect();
        namePaint.getTextBounds(name, 0, name.length(), textBounds1);
        Paint urlPaint = new Paint();
        urlPaint.setTextAlign(Paint.Align.LEFT);
        urlPaint.setColor(Color.BLUE);
        urlPaint.setTextSize(24);
        Rect textBounds2 = new Rect();
        urlPaint.getTextBounds(shortUrl, 0, shortUrl.length(), textBounds2);
        int gap = 2;
        int lineHeight = textBounds1.height() + gap;
        Bitmap card = Bitmap.createBitmap(
                    qrBmp.getWidth(), qrBmp.getHeight() + lineHeight + lineHeight, Bitmap.Config.RGB_565);
        card.eraseColor(Color.WHITE);
        int cardWidth = card.getWidth();
        int cardHeight = card.getHeight();
        int offH1 = (cardWidth - textBounds1.width())/2;
        int offV1 = (lineHeight - textBounds1.height())/2;
        int offH2 = (cardWidth - textBounds2.width())/2;
        int offV2 = lineHeight + cardHeight + (lineHeight - textBounds2.height())/2;
        Canvas drawDest = new Canvas(card);
        // The QR code starts one lineHeight down, leaving the top band for the name.
        drawDest.drawBitmap(qrBmp, 0, lineHeight, null);
        drawDest.drawText(name, offH1, textBounds1.height()*2 + offV1, namePaint);
        drawDest.drawText(shortUrl, offH2, offV2 - textBounds2.height()*2, urlPaint);
        return card;
    }

    /**
     * Stacks bmp2 under bmp1 on a bgColor background. The result keeps bmp1's width and sums both
     * heights. For a 720-pixel-wide screenshot and a 256-pixel-wide card, the card is drawn at x =
     * (720 - 256)/2 = 232. A bmp2 wider than bmp1 gets a negative offset, and its sides are cut
     * off.
     */
    public static Bitmap
	twoToOne(Bitmap bmp1, Bitmap bmp2, int bgColor)
	{
        int bmp1Width = bmp1.getWidth();
        int bmp1Height = bmp1.getHeight();
        int bmp2Width = bmp2.getWidth();
        int bmp2Height = bmp2.getHeight();
        // bmp2 is centered horizontally below bmp1
        int offHorizontal = (bmp1Width - bmp2Width)/2;
        int offVertical  = bmp1Height;
        // RGB_565 has no alpha, and eraseColor fills every pixel with bgColor, so uncovered areas
        // beside bmp2 show that color.
        Bitmap photo = Bitmap.createBitmap(bmp1Width, bmp1Height + bmp2Height, Bitmap.Config.RGB_565);
        photo.eraseColor(bgColor);
        Canvas drawDest = new Canvas(photo);
        drawDest.drawBitmap(bmp1, 0, 0, null);
        drawDest.drawBitmap(bmp2, offHorizontal, offVertical, null);
        return photo;
    }

    /**
     * Writes photo as an 80-quality JPEG to writeUri and returns its absolute path, or an empty
     * string if any step throws. recentFileName keys an entry in the private "recent" preferences
     * holding the last path written under that key. The file at that path is deleted before the
     * new one is written.
     */
    public static String
	bitmapToFile(String recentFileName, String writeUri, Bitmap photo)
	{
        String path = "";
        try{
            SharedPreferences sp = App.ins.getSharedPreferences("recent", Context.MODE_PRIVATE);
            String oldpath = sp.getString(recentFileName, "");
            if(!oldpath.isEmpty()) {
                File shot = new File(oldpath);
                shot.delete();
            }
            SharedPreferences.Editor edit = sp.edit();
            // The new path is recorded before the image is written, so it stays recorded even if
            // the write below fails.
            edit.putString(recentFileName, writeUri);
            edit.commit();
            File file = new File(writeUri);
            // Removes any file already at writeUri, as happens when two writes within one second
            // get the same name.
            file.delete();
            FileOutputStream fos = new FileOutputStream(file);
            photo.compress(Bitmap.CompressFormat.JPEG, 80, fos);
            fos.flush();
            fos.close();
            // Readable by all users, so an external image viewer opened with a file Uri can load
            // it.
            file.setReadable(true, false);
            path = file.getAbsolutePath();
        } catch(Exception e) {
            path = "";
            patch.trace("%s:%s", recentFileName, e.toString());
        }
        return path;
    }

    /**
     * Encodes url as a 256 by 256 QR code and copies the matrix into a black-and-white RGB_565
     * bitmap one pixel at a time. Returns null if encoding throws.
     */
    public static Bitmap
	createQrCode(String url)
	{
        Bitmap bitmap = null;
        try {
            QRCodeWriter writer = new QRCodeWriter();
            int size = 256;
            BitMatrix matrix = writer.encode(url, BarcodeFormat.QR_CODE, size, size);
            int width = matrix.getWidth();
            bitmap = Bitmap.createBitmap(width, width, Bitmap.Config.RGB_565);
            for (int i = 0; i < width; i++) {
                for (int j = 0; j < width; j++) {
                    // BitMatrix.get takes x then y, so j is the column and i the row; the bitmap
                    // uses the matrix width for both sides.
                    bitmap.setPixel(j, i, matrix.get(j, i) ? Color.BLACK : Color.WHITE);
                }
            }
        } catch (Exception e) {
            bitmap = null;
        }
        return bitmap;
    }
}
