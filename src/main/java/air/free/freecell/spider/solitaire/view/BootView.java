/*
 * Runs the boot screen. It loads language tables and boot settings from assets. Two remote
 * configuration downloads then race a delayed local fallback, and the first to set G.conf under
 * _locker wins. On the UI thread, that configuration drives an optional update prompt, analytics
 * and ad setup, and the choice of content: either a direct URL, or a zip that is downloaded when
 * newer, unpacked into an exec folder and pointed to. Finally it waits briefly for a start ad when
 * one was drawn, then opens the web or Cocos main view for the exec type.
 */
package air.free.freecell.spider.solitaire.view;

import air.free.freecell.spider.solitaire.App;
import air.free.freecell.spider.solitaire.G;
import air.free.freecell.spider.solitaire.R;
import air.free.freecell.spider.solitaire.ad.AdGAD;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.TextView;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.concurrent.locks.ReentrantLock;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import my.CsvTable;
import my.DataIo;
import my.DataIoListener;
import my.Envir;
import my.Language;
import my.Timer;
import my.patch;

import org.cocos2dx.lib.Cocos2dxHelper;

public class BootView extends MyActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.view_boot);

        // Language tables and the boot map must be in place before Language.id fills the label
        // below and before later steps read G.
        CsvTable languageSupport = CsvTable.New(DataIo.assetToUtf8(G.LANGUAGE_SUPPORT_FILE_NAME));
        CsvTable languageStrings = CsvTable.New(DataIo.assetToUtf8(G.LANGUAGE_STRINGS_FILE_NAME));
        Language.Init(languageSupport,languageStrings,null);
        G.Init((HashMap)DataIo.jsonStrToObj(DataIo.assetToUtf8(G.BOOT_FILE_NAME)));
        _progress = findViewById(R.id._progress);
        _label = findViewById(R.id._label);
        _label.setText(Language.id(1));
        _progress.setText("");

        // Starts the label pulsing until a later step calls setInitCompleted(true).
        setInitCompleted(false);
    }
    /**
     * Guards the check-then-set of G.conf, so only the first loader to succeed installs a
     * configuration and posts initConfStep1.
     */
    private   ReentrantLock _locker = new ReentrantLock();
    boolean   _initCompleted;
    TextView  _progress;
    TextView  _label;
    /**
     * Both names are set in initContent and read later by loadZip and onLoadContent.
     */
    String    _remoteFileName;
    String    _localContentFileName;
    /**
     * Counts failed start-ad status checks in onFetchAd.
     */
    int       _getAdStatusTimes=0;
    @Override
    protected void onStart() {
        super.onStart();

        // The loaders start only while no configuration is loaded, so a restarted activity does
        // not launch them again.
        if (G.conf == null) {
            // Staggered starts: the primary remote source after 0.1 s, the backup after 1.6 s, and
            // the saved or bundled copy after 3.2 s. The local copy is used only if neither remote
            // one has set G.conf by then.
            new Thread(new initRemoteConfBy(G.getRemoteConfUrl(),0.1)).start();
            new Thread(new initRemoteConfBy(G.getRemoteConfUrlB(), 1.6)).start();
            new Thread(new initLocalConf(3.2)).start();
        }
    }
    class initRemoteConfBy implements Runnable {
        private String url;
        private double delaySec;
        initRemoteConfBy(String url,double delaySec){
            this.url=url;
            this.delaySec=delaySec;
        }
        @Override
        public void run() {
            try {
                Thread.sleep((long)(delaySec*1000));

                patch.trace("[CONF REMOTE] %s",url);
                // This unlocked check skips the download once another loader has won. The check
                // under the lock below settles a race between two finished downloads.
                if (G.conf == null) {
                    String confUTF8 = DataIo.binToUtf8(DataIo.urlToBin(url,false));
                    Object conf = DataIo.jsonStrToObj(DataIo.decodeString(confUTF8));
                    if (conf != null) {
                        _locker.lock();
                        if (G.conf != null) {
                            _locker.unlock();
                            return;
                        }

                        G.conf = (HashMap)conf;
                        _locker.unlock();

                        patch.trace("[CONF REMOTE OK] %s",url);
                        // The raw, still encoded text is saved, so initLocalConf can read it as
                        // the last configuration on a later start.
                        DataIo.utf8ToFile(confUTF8, new File(G.FILE_ROOT_DIRECTORY,G.CONF_FILE_NAME));
                        // Dialogs and views must be touched on the UI thread.
                        runOnUiThread(new initConfStep1(true));
                    }
                }
            } catch (Throwable e) {
                // An exception after lock() would otherwise leave _locker held and block the other
                // loaders.
                if (_locker.isHeldByCurrentThread()) {
                    _locker.unlock();
                }
                patch.trace("initRemoteConfBy:%s",e.toString());
            }
        }
    }
    class initLocalConf implements Runnable {
        private double delaySec;
        public initLocalConf(double delaySec) {
            this.delaySec=delaySec;
        }
        @Override
        public void run() {
            try {
                Thread.sleep((long)(delaySec*1000));

                _locker.lock();
                if (G.conf != null) {
                    _locker.unlock();
                    return;
                }
                // Prefers the configuration saved by an earlier remote download over the bundled
                // asset.
                File lastConfFile = new File(G.FILE_ROOT_DIRECTORY,G.CONF_FILE_NAME);
                String json;
                if(lastConfFile.exists()){
                    json=DataIo.fileToUtf8(lastConfFile);
                    patch.trace("[CONF LAST]");
                }
                else{
                    json=DataIo.assetToUtf8(G.CONF_FILE_NAME);
                    patch.trace("[CONF LOCAL]");
                }
                Object conf = DataIo.jsonStrToObj(DataIo.decodeString(json));
                G.conf = (HashMap)conf;
                _locker.unlock();
                runOnUiThread(new initConfStep1(false));

            } catch (Throwable e) {
                if (_locker.isHeldByCurrentThread()) {
                    _locker.unlock();
                }
                patch.trace("initLocalConf:%s",e.toString());
            }
        }
    }
    class initConfStep1 implements Runnable {
        public initConfStep1(boolean isRemoteConf){
            // Set on the loader thread when the object is built, before the runnable is posted.
            G.isRemoteConf=isRemoteConf;
        }
        @Override
        public void run() {
            HashMap update = (HashMap)G.conf.get("update");
            // Example: app version 1.05 and update version 1.10 shows the prompt with both numbers
            // to two decimals. An equal or lower update version goes straight to initConfStep2.
            double newVersion = (Double)update.get("version");
            double curVersion = Double.valueOf(Envir.getAppVer());

            if (curVersion < newVersion) {
                String msg = String.format("%s %.2f %s %.2f\r\n%s",
                        Language.id(7),curVersion,Language.id(8),newVersion,Language.id(5) );
                new AlertDialog.Builder(App.ins.currentActivity)
                        .setMessage(msg)
                        .setNegativeButton(android.R.string.cancel, new AlertDialog.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                onCompleteAlert(false);
                            }
                        })
                        .setPositiveButton(android.R.string.ok, new AlertDialog.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                onCompleteAlert(true);
                            }
                        })
                        .setCancelable(false)
                        .create().show();
            }
            else{
                ((BootView)App.ins.currentActivity).initConfStep2();
            }
        }
        /**
         * OK opens the update URL through an ACTION_VIEW intent and ends booting here. Cancel ends
         * booting only when force is 1; otherwise booting carries on.
         */
        void onCompleteAlert(boolean action){
            HashMap update = (HashMap)G.conf.get("update");
            String url = G.convertUrlVar((String)update.get("url"));
            int force = (Integer)update.get("force");
            if(action) {
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                Uri uri = Uri.parse(url);
                intent.setData(uri);
                App.ins.startActivity(intent);
                _label.setText(Language.id(9));
                setInitCompleted(true);
            }
            else{
                if(force==1){
                    _label.setText(String.format("%s\r\n%s",Language.id(9),Language.id(10)));
                    setInitCompleted(true);
                }
                else{
                    ((BootView)App.ins.currentActivity).initConfStep2();
                }
            }
        }
    }
    /**
     * Analytics first, then the ad setup, then the content, which ends in onInited or in a
     * background download.
     */
    void initConfStep2(){
        initConfStat();
        initConfAd();
        initContent();
    }
    void initConfAd(){
        HashMap ad = (HashMap)G.conf.get("ad");
        HashMap interstitial = (HashMap)ad.get("interstitial");
        // Bit 1 of flag enables interstitials. startRand is then the chance of a start ad: with
        // startRand 0.3, about 30% of launches show one, since rand is uniform in [0,1).
        int flag = (int)interstitial.get("flag");

        double startRand = (double)interstitial.get("startRand");
        double rand = Math.random();

        if((flag & 	1)!=0){
            G.showAd1=true;
            if(rand<= startRand){
                G.showAdStart=true;
            }
        }

        patch.trace("[AD show] %f %f %b",startRand,rand,G.showAdStart);

        HashMap selectors = (HashMap)ad.get("selectors");
        String  sysName = Envir.getSysName();
        String  countryCode = Envir.getISO_3166();
        // An entry for system plus country wins; otherwise the system's default entry supplies the
        // index into slots.
        String  key1 = String.format("%s-%s",sysName,countryCode);
        String  key2 = String.format("%s-default",sysName);

        Object o = selectors.get(key1);
        int selector = (int)(o!=null?o:selectors.get(key2));

        Object[] tables = (Object[])ad.get("slots");

        Object[] data = (Object[])tables[selector];
        // The slot's ad system index is read, but AdGAD is always used
        int adSystemIndex = (int)data[0];
        G.ad = new AdGAD();
        G.ad.Set(data);
    }
    void initConfStat(){
        Object[] statIds = (Object[])G.conf.get("statIds");
        // Only the first stat ID is used; the tracker is kept in G.statGoogle for later hits.
        Tracker t = GoogleAnalytics.getInstance(App.ins).newTracker((String)statIds[0]);
        t.setScreenName("HOME");
        t.send(new HitBuilders.ScreenViewBuilder().build());
        G.statGoogle=t;
    }
    void initConfLongTimeNoSee(){
        Object[] p = (Object[])G.conf.get("longTimeNoSee");
        // Index 1 of the longTimeNoSee array is the interval passed to Timer.start along with the
        // current time. Both message arguments get the same text.
        int timerInterval = (int)p[1];
        String msg  = String.format("%s \u2192 %s",Language.id(3),Language.id(4));
        Timer.start(1,true,new Date().getTime(),timerInterval,msg,msg);
    }
    void initContent() {

        HashMap content = (HashMap)G.conf.get("content");
        G.execType = (int)content.get("exec");
        // Only exec types 0 and 10 load a zip; all others use the direct url
        if (G.execType != 0 && G.execType != 10) {
            G.homeUrl=(String)content.get("directUrl");
            onInited();
            return;
        }

        String       fileUrl = (String)content.get("fileUrl");
        _remoteFileName = G.convertUrlVar((String)content.get("fileName"));
        _localContentFileName = getFileNameBy(G.FILE_ROOT_DIRECTORY,G.CONTENT_FILE_NAME_PREFIX);
        // Timestamps come from the -t part of each name. A null local name fails inside the parser
        // and yields 0.
        long localInnerTimestamp = getDateTimeFromFileName(_localContentFileName);
        long remoteInnerTimestamp= getDateTimeFromFileName(G.CONTENT_FILE_NAME_PREFIX + _remoteFileName);

        // The local zip is reused when its stamp is not older than the remote one. Otherwise the
        // remote zip is fetched on a worker thread.
        if (_localContentFileName != null && localInnerTimestamp >= remoteInnerTimestamp) {
            runOnUiThread(new onLoadContent(_localContentFileName, null));
        } else {
            new Thread(new loadZip(fileUrl)).start();
        }
    }

    void onInited() {
        patch.trace("[INIT complete]");
         // G.showAdStart was drawn in initConfAd.
         if (G.showAdStart) {
             onFetchAd();
         }
         else{
             enterMainView();
         }
     }
     void enterMainView(){
        patch.trace("enterMainView");

        // Stops the label animation before the activity is left.
        setInitCompleted(true);
        initConfLongTimeNoSee();

         // Types 0 and 1 open the web view, and 10 and 11 open the Cocos view. Any other type
         // starts nothing.
         switch (G.execType)
         {
             case 0:
             case 1:
             {
                 Intent intent = new Intent(BootView.this, MainView_Web.class);
                 startActivity(intent);
                 finish();
                 return;
             }
             case 10:
             case 11:
             {
                 Intent intent = new Intent(BootView.this, MainView_Cocos.class);
                 startActivity(intent);
                 finish();
                 return;
             }
         }
    }

    void onFetchAd(){

        patch.trace("[AD] fetching: %d",_getAdStatusTimes);
        // Trace: the first check fails, the count becomes 1 and a retry follows after 1000 ms. If
        // the second check also fails, the count reaches 2 and the main view opens anyway. So the
        // ad delays entry by at most one retry.
        if (G.ad.GetStatus(1)) {
            enterMainView();
        }
        else{
            _getAdStatusTimes++;
            if (_getAdStatusTimes == 2) {
                enterMainView();
            } else {
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        onFetchAd();
                    }
                }, 1000);
            }
        }

    }
    /**
     * Returns the first listed file whose name starts with the prefix, in the order
     * Envir.getDirectoryFileList gives, or null when none matches.
     */
    String getFileNameBy(File cacheDir, String filterPrefix) {
        Object[] files = Envir.getDirectoryFileList(cacheDir);
        for (Object o : files) {
            File f = (File)o;
            String fn = f.getName();
            if (fn.indexOf(filterPrefix) == 0) {
                return fn;
            }
        }
        return null;
    }

    /**
     * Reads the 15 characters after -t as yyyyMMdd_HHmmss (8 digits, an underscore, 6 digits) and
     * returns epoch milliseconds. A name with no -t, too few characters, an unparsable date, or a
     * null name gives 0.
     */
    long getDateTimeFromFileName(String fileName){
        try{
            int pos = fileName.indexOf("-t");
            if(pos != -1){
                String a = fileName.substring(pos+2,pos+2+15);
                SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss");
                Date dt = sdf.parse(a);
                return  dt.getTime();
            }
            return 0;
        }
        catch (Exception e){
            return 0;
        }
    }
   class loadZip implements Runnable {
        private String url;
        public loadZip(String url){
            // $CFN in the URL is replaced by the remote content file name set in initContent.
            this.url = G.convertUrlVar(url).replace("$CFN",_remoteFileName);
        }
        @Override
        public void run() {
            patch.trace("[DOWNLOAD start] %d %s",Envir.getScreenSize()[0],this.url);

            // Network type 0 is treated as offline and reported with the two language strings.
            if(Envir.getNetworkType()==0){
                runOnUiThread(new onLoadContent(null,
                        String.format("%s\r\n%s",Language.id(11),Language.id(12) )));
                return;
            }

            DataIoListener listener = new DataIoListener(){
                @Override
                public void onLoading(int now, int total) {
                    android.os.Message m = new android.os.Message();
                    m.what=1;
                    // Progress fraction: 450 of 900 bytes gives 0.5, which uiHandler shows as
                    // 50.00%.
                    m.obj=(double)now/(double)total;
                    uiHandler.sendMessage(m);
                }
            };
            if(Envir.getNetworkType()==0){
                runOnUiThread(new onLoadContent(null,
                        String.format("%s\r\n%s",Language.id(11),Language.id(12) )));
                return;
            }


            byte[] data = DataIo.urlToBin(this.url,false,listener);
            if (data == null) {
                // No network or a listener code of 0 shows the offline message; any other code is
                // shown as a number.
                if(Envir.getNetworkType()==0||listener.code==0){
                    runOnUiThread(new onLoadContent(null,
                            String.format("%s\r\n%s",Language.id(11),Language.id(12) )));
                }
                else{
                    runOnUiThread(new onLoadContent(null,
                            String.format("Get Bin Failed:%d",listener.code)));
                }
            } else {
                // The name is prefix plus remote name, so getFileNameBy and
                // getDateTimeFromFileName find and date it on the next start.
                String fileName = G.CONTENT_FILE_NAME_PREFIX + _remoteFileName;
                DataIo.binToFile(data,new File(G.FILE_ROOT_DIRECTORY,fileName));
                runOnUiThread(new onLoadContent(fileName, null));
            }
        }
    }
    public static void unzip(File zipFileUri,File outDirPath) {
        try {
            String zipFileName = zipFileUri.toString();
            String outDirCanonical = outDirPath.getCanonicalPath() + File.separator;

            ZipFile zipFile = new ZipFile(zipFileName);
            Enumeration<? extends ZipEntry> e = zipFile.entries();

            while (e.hasMoreElements()) {
                ZipEntry zipEntry = e.nextElement();

                File destUri = new File(outDirPath,zipEntry.getName());
                // Skip entries that would land outside the output directory
                if (!destUri.getCanonicalPath().startsWith(outDirCanonical)) {
                    continue;
                }
                if (zipEntry.isDirectory()) {
                    destUri.mkdirs();
                }
                else {
                    File parentDir = new File(destUri.getParent());
                    if (!parentDir.exists()) {
                        parentDir.mkdirs();
                    }
                    InputStream in = zipFile.getInputStream(zipEntry);
                    // The whole entry is read into one buffer sized from the entry. The loop stops
                    // when read returns 0 or less, which includes the zero-length read once the
                    // buffer is full.
                    int zipEntrySize = (int)zipEntry.getSize();
                    byte[] buff = new byte[zipEntrySize];
                    int index=0;
                    while(true){
                        int ret = in.read(buff,index,zipEntrySize-index);
                        if(ret <= 0){
                            break;
                        }
                        index+=ret;
                    }
                    in.close();

                    FileOutputStream outs = new FileOutputStream(destUri);
                    outs.write(buff);
                    outs.close();
                }
            }
            zipFile.close();
        }
        catch(Exception e) {
            patch.trace("unzip:%s",e);
            // drop the part written, so that the next start unzips again
            Envir.deleteTree(outDirPath);
        }
    }

    /**
     * false starts a repeating label fade between full and quarter opacity, 500 ms each way; true
     * only stops it. _initCompleted records the state.
     */
    public void setInitCompleted(boolean b){
        _initCompleted=b;
        _label.clearAnimation();
        if(!b){
            AlphaAnimation a= new AlphaAnimation(1f,0.25f);
            a.setDuration(500);
            a.setRepeatCount(Integer.MAX_VALUE);
            a.setRepeatMode(Animation.REVERSE);
            a.startNow();
            _label.setAnimation(a);
        }
    }

    class onLoadContent implements Runnable {
        private String unzipFileName;
        private String error;

        public onLoadContent(String fileName,String errorAlertMessage){
            this.unzipFileName=fileName;
            this.error = errorAlertMessage;
        }
        @Override
        public void run() {
            patch.trace("[DOWNLOAD complete],%s,%s",this.unzipFileName,this.error);

            // Gives the current-file paths below a name even when initContent found no local zip.
            if(_localContentFileName==null){
                _localContentFileName="__nullable";
            }
            // A null name means keep the current local zip, as in the reuse path of initContent
            // and the error paths of loadZip.
            if(this.unzipFileName==null){
                this.unzipFileName=_localContentFileName;
            }

            String newZipFileUri = String.format("%s/%s",  G.FILE_ROOT_DIRECTORY,this.unzipFileName);
            String newExecFolder = patch.deleteUriExtension(String.format("%s/%s", G.EXEC_ROOT_DIRECTORY, this.unzipFileName));

            String curZipFileUri = String.format("%s/%s",  G.FILE_ROOT_DIRECTORY, _localContentFileName);
            String curExecFolder = patch.deleteUriExtension(String.format("%s/%s", G.EXEC_ROOT_DIRECTORY, _localContentFileName));
            // When a different zip has arrived, the old zip and its unpacked folder are removed.
            if(!newZipFileUri.equals(curZipFileUri)){
                new File(curZipFileUri).delete();
                Envir.deleteTree(new File(curExecFolder));
            }

            G.execUri = newExecFolder;
            // The zip's name without its extension, kept in G.execPrefixPath.
            G.execPrefixPath = patch.deleteUriExtension(this.unzipFileName);

            // Unpacking happens only when the exec folder is missing. If the zip is missing too,
            // the error text passed from loadZip is shown and booting stops.
            if(!new File(G.execUri).exists()){
                File zipFile = new File(newZipFileUri);
                if(!zipFile.exists()){
                    new AlertDialog.Builder(App.ins.currentActivity)
                            .setMessage(this.error)
                            .setCancelable(false)
                            .setPositiveButton(android.R.string.ok, null)
                            .create().show();
                    setInitCompleted(true);
                    return;
                }
                // unzip reads the file from disk, so the transformed bytes are written back to
                // zipFile before it runs. The same call is applied once more afterwards.
                DataIo.binToFile(DataIo.encodeOrDecodeBin(DataIo.fileToBin(zipFile)),zipFile);
                unzip(zipFile,new File(G.execUri));
                DataIo.binToFile(DataIo.encodeOrDecodeBin(DataIo.fileToBin(zipFile)),zipFile);
            }


            switch (G.execType){
                case 0:
                case 1:
                {
                    // A local server address with {port} and {path} placeholders; isLocalHomeUrl
                    // marks it as local.
                    G.homeUrl="http://127.0.0.1:{port}/{path}/index.html";
                    G.isLocalHomeUrl=true;
                    break;
                }
                case 10:
                case 11:
                {
                    // Cocos takes its asset root from the unpacked folder.
                    Cocos2dxHelper.sAssetUri=G.execUri+"/";
                    break;
                }
            }

            onInited();
        }
    }
    /**
     * Built with the activity, so progress messages posted from the loadZip thread are handled on
     * the UI thread. Only what 1 is handled.
     */
    Handler uiHandler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            super.handleMessage(msg);
            switch(msg.what){
                case 1:{
                    double d = (double)msg.obj;
                    _progress.setText(String.format("%.2f%%",d*100));
                    break;
                }
            }
        }
    };
}
