/*
 * Wraps a single interstitial ad. Set creates it with the unit id from slot[1] and starts the
 * first load; Show displays it only when loaded and then requests the next one. Set must run
 * before Show or GetStatus.
 */
package air.free.freecell.spider.solitaire.ad;

import air.free.freecell.spider.solitaire.App;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

// Google广告：slot[1]为插屏广告id
public class AdGAD {
    private InterstitialAd _interstitial;

    public void Set(Object[] slot) {
        _interstitial = new InterstitialAd(App.ins);
        _interstitial.setAdUnitId((String) slot[1]);
        _interstitial.loadAd(new AdRequest.Builder().build());
    }

    // 显示已加载的插屏广告，然后加载下一个
    public void Show(int type) {
        if (GetStatus(type)) {
            _interstitial.show();
            _interstitial.loadAd(new AdRequest.Builder().build());
        }
    }

    /**
     * type is ignored; readiness is the interstitial's load state alone.
     */
    public boolean GetStatus(int type) {
        return _interstitial.isLoaded();
    }
}
