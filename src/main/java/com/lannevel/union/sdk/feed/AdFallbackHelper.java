/*
 * Fills gaps in a UnionAdInfo by reflecting into the private state of ad objects from the
 * openadsdk (TT) and qq.e (GDT) libraries, using field names and superclass hop counts taken from
 * the RfxEntity held by AdTool's adx manager. TT methods follow a chain of up to three fields to
 * one internal object, and fillFromReflectedObject reads fields from it. GDT methods follow a
 * chain to a JSONObject, and fillFromJsonInfo reads keys from it. Several methods then call
 * ReflectAdParser while needServerParse still reports missing data. Reflection failures are caught
 * and logged, and the same info object is returned.
 */
package com.lannevel.union.sdk.feed;

import android.text.TextUtils;

import com.bytedance.sdk.openadsdk.CSJSplashAd;
import com.bytedance.sdk.openadsdk.TTFullScreenVideoAd;
import com.bytedance.sdk.openadsdk.TTNativeExpressAd;
import com.bytedance.sdk.openadsdk.TTRewardVideoAd;
import com.lannevel.adx.sdk.AdTool;
import com.lannevel.adx.sdk.entity.RfxEntity;
import com.lannevel.adx.sdk.tracker.report.util.BLogger;
import com.qq.e.ads.interstitial2.UnifiedInterstitialAD;
import com.qq.e.ads.nativ.NativeExpressADView;
import com.qq.e.ads.rewardvideo.RewardVideoAD;
import com.qq.e.ads.splash.SplashAD;

import java.lang.reflect.Field;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 通过服务器下发的字段名反射读取头条/广点通广告信息。
 */
public class AdFallbackHelper {

    /**
     * 判断当前广告是否需要走服务器解析模式。
     */
    public static boolean needsFallbackParse(UnionAdInfo info) {
        // 当 Rfx sh=true 且广告信息缺失时需要服务器解析
        RfxEntity rfxEntity = AdTool.getAdTool().getAdxManager().getRfxEntity();
        // Without a config or with its sh flag off, no ad goes to server parsing, however
        // incomplete it is.
        if (rfxEntity == null || !rfxEntity.isSh()) return false;
        // Completeness depends on the ad kind: install ads need a package name and other ads need
        // a title. So an install ad with a title but no package name returns true, while a
        // non-install ad with no package name but a title returns false.
        if (info.isAppInstall()) {
            if (TextUtils.isEmpty(info.getPackageName())) {
                BLogger.e("UAD_LOG", "下载类广告缺少包名，走服务器解析");
                return true;
            }
        } else {
            if (TextUtils.isEmpty(info.getTitle())) {
                BLogger.e("UAD_LOG", "非下载类广告缺少标题，走服务器解析");
                return true;
            }
        }
        return false;
    }

    // ================= 头条补充 =================
    public static UnionAdInfo fallbackTtNativeExpress(TTNativeExpressAd element, UnionAdInfo unionAdInfo) {
        // On success, the only ReflectAdParser call in this method is skipped. It runs only when
        // something escapes to the outer catch, such as an exception from
        // fillFromReflectedObject's video block or a null tt section in the config.
        try {
            if (element != null) {
                RfxEntity rfxEntity = AdTool.getAdTool().getAdxManager().getRfxEntity();
                if (rfxEntity == null) return unionAdInfo;
                String filedName = rfxEntity.getTt().getNfd().oj;
                Object obj = null;
                // The first attempt reads the field as a static field through get(null). If the
                // field is an instance field, Field.get(null) throws, and the catch below reads it
                // as an instance field instead.
                try {
                    Field proxy = element.getClass().getDeclaredField(filedName);
                    proxy.setAccessible(true);
                    obj = proxy.get(null);
                } catch (Exception e) {
                    BLogger.e("UAD_LOG", "catch e:%s ", e.getMessage());
                    try {
                        Field proxy = element.getClass().getDeclaredField(filedName);
                        proxy.setAccessible(true);
                        obj = proxy.get(element);
                        //父类
                        Field f1 = obj.getClass().getSuperclass().getSuperclass().getDeclaredField(rfxEntity.getTt().getNfd().oj2);
                        f1.setAccessible(true);
                        obj = f1.get(obj);
                    } catch (Exception ee) {
                        BLogger.e("UAD_LOG", "catch ee:%s ", ee.getMessage());
                    }
                }
                // A null obj, for example when both attempts failed, makes fillFromReflectedObject
                // do nothing. sourceType is still set to 1.
                fillFromReflectedObject(obj, unionAdInfo, rfxEntity);
                unionAdInfo.setSourceType(1);
            }
        } catch (Exception e1) {
            BLogger.e("UAD_LOG", "反射获取头条模版广告信息错误: %s", e1.getMessage());
            if (ReflectAdParser.needServerParse(unionAdInfo)) {
                ReflectAdParser.parseTtNativeExpress(element, unionAdInfo);
            }
            e1.printStackTrace();
        }
        BLogger.d("UAD_LOG", "反射获取头条模版广告信息: %s", unionAdInfo.toString());
        return unionAdInfo;
    }

    /**
     * Follows a chain of up to three fields from the splash ad. At each step, oj_l, oj2_l and
     * oj3_l give how many superclasses to climb above the current value's runtime class before
     * looking up the declared field. An empty oj2 or oj3 ends the chain early. If a step fails,
     * obj1 keeps the value from the last step that succeeded and that value is filled from, so a
     * failure at oj2 fills from the oj value. For example, oj_l=2 reads oj from the grandparent of
     * the ad's class.
     */
    public static UnionAdInfo fallbackTtSplash(CSJSplashAd csjSplashAd, UnionAdInfo unionAdInfo) {
        try {
            if (csjSplashAd != null) {
                RfxEntity rfxEntity = AdTool.getAdTool().getAdxManager().getRfxEntity();
                if (rfxEntity == null) return unionAdInfo;
                int sh_l = rfxEntity.getTt().getSh().oj_l;
                int sh_l2 = rfxEntity.getTt().getSh().oj2_l;
                int sh_l3 = rfxEntity.getTt().getSh().oj3_l;
                String oj = rfxEntity.getTt().getSh().oj;
                String oj2 = rfxEntity.getTt().getSh().oj2;
                String oj3 = rfxEntity.getTt().getSh().oj3;
                Object obj1 = null;
                try {
                    Class<?> clazz = csjSplashAd.getClass();
                    // A hop count of 0 means the field is declared on the runtime class itself.
                    // Climbing past Object makes clazz null, and that step is then skipped.
                    for (int i = 0; i < sh_l; i++) {
                        clazz = clazz.getSuperclass();
                        if (clazz == null) break;
                    }
                    if (clazz != null) {
                        try {
                            Field f1 = clazz.getDeclaredField(oj);
                            f1.setAccessible(true);
                            obj1 = f1.get(csjSplashAd);
                            if (!TextUtils.isEmpty(oj2)) {
                                clazz = obj1.getClass();
                                for (int i = 0; i < sh_l2; i++) {
                                    clazz = clazz.getSuperclass();
                                    if (clazz == null) break;
                                }
                                if (clazz != null) {
                                    f1 = clazz.getDeclaredField(oj2);
                                    f1.setAccessible(true);
                                    obj1 = f1.get(obj1);
                                    if (!TextUtils.isEmpty(oj3)) {
                                        clazz = obj1.getClass();
                                        for (int i = 0; i < sh_l3; i++) {
                                            clazz = clazz.getSuperclass();
                                            if (clazz == null) break;
                                        }
                                        if (clazz != null) {
                                            f1 = clazz.getDeclaredField(oj3);
                                            f1.setAccessible(true);
                                            obj1 = f1.get(obj1);
                                        }
                                    }
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Any exception from the video block propagates to the outer catch, which logs it.
                // Whatever was filled before it stays set.
                fillFromReflectedObject(obj1, unionAdInfo, rfxEntity);
            }
        } catch (Exception e1) {
            BLogger.e("UAD_LOG", "通过服务器字段反射获取头条开屏广告信息错误: %s", e1.getMessage());
            e1.printStackTrace();
        }
        // These lines run even when csjSplashAd is null or reflection failed. needServerParse
        // decides whether ReflectAdParser gets a second attempt with the same ad object.
        unionAdInfo.setSourceType(1);
        if (ReflectAdParser.needServerParse(unionAdInfo)) {
            ReflectAdParser.parseTtSplash(csjSplashAd, unionAdInfo);
        }
        BLogger.d("UAD_LOG", "通过服务器字段反射获取头条开屏广告信息: %s", unionAdInfo.toString());
        return unionAdInfo;
    }

    /**
     * Works the same way as fallbackTtSplash, using the fl section of the config. The only
     * difference is the ending: logging, sourceType and the ReflectAdParser step run only when the
     * ad object is non-null.
     */
    public static UnionAdInfo fallbackTtFullScreen(TTFullScreenVideoAd object, UnionAdInfo unionAdInfo) {
        try {
            if (object != null) {
                RfxEntity rfxEntity = AdTool.getAdTool().getAdxManager().getRfxEntity();
                if (rfxEntity == null) return unionAdInfo;
                int fl_l = rfxEntity.getTt().getFl().oj_l;
                int fl_l2 = rfxEntity.getTt().getFl().oj2_l;
                int fl_l3 = rfxEntity.getTt().getFl().oj3_l;
                String oj = rfxEntity.getTt().getFl().oj;
                String oj2 = rfxEntity.getTt().getFl().oj2;
                String oj3 = rfxEntity.getTt().getFl().oj3;
                Object obj1 = null;
                try {
                    Class<?> clazz = object.getClass();
                    // The loop runs fl_l times, so fl_l=1 makes the first lookup use the direct
                    // superclass of the ad's runtime class.
                    for (int i = 0; i < fl_l; i++) {
                        clazz = clazz.getSuperclass();
                        if (clazz == null) break;
                    }
                    if (clazz != null) {
                        try {
                            Field f1 = clazz.getDeclaredField(oj);
                            f1.setAccessible(true);
                            obj1 = f1.get(object);
                            if (!TextUtils.isEmpty(oj2)) {
                                clazz = obj1.getClass();
                                for (int i = 0; i < fl_l2; i++) {
                                    clazz = clazz.getSuperclass();
                                    if (clazz == null) break;
                                }
                                if (clazz != null) {
                                    f1 = clazz.getDeclaredField(oj2);
                                    f1.setAccessible(true);
                                    obj1 = f1.get(obj1);
                                    if (!TextUtils.isEmpty(oj3)) {
                                        clazz = obj1.getClass();
                                        for (int i = 0; i < fl_l3; i++) {
                                            clazz = clazz.getSuperclass();
                                            if (clazz == null) break;
                                        }
                                        if (clazz != null) {
                                            f1 = clazz.getDeclaredField(oj3);
                                            f1.setAccessible(true);
                                            obj1 = f1.get(obj1);
                                        }
                                    }
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                fillFromReflectedObject(obj1, unionAdInfo, rfxEntity);
            }
        } catch (Exception e1) {
            BLogger.e("UAD_LOG", "通过服务器字段反射获取头条全屏视频广告信息错误: %s", e1.getMessage());
            e1.printStackTrace();
        }
        // When the ad object is null, this block is skipped and the info comes back with its
        // sourceType unchanged.
        if (object != null) {
            BLogger.d("UAD_LOG", "服务器字段反射获取头条全屏视频广告信息:%s ", unionAdInfo.toString());
            unionAdInfo.setSourceType(1);
            if (ReflectAdParser.needServerParse(unionAdInfo)) {
                ReflectAdParser.parseTtFullScreen(object, unionAdInfo);
            }
        }
        return unionAdInfo;
    }

    /**
     * Works the same way as fallbackTtSplash, using the rd section of the config. sourceType and
     * the needServerParse check run after the reflection whether or not the ad object is null.
     */
    public static UnionAdInfo fallbackTtReward(TTRewardVideoAd object, UnionAdInfo unionAdInfo) {
        try {
            if (object != null) {
                RfxEntity rfxEntity = AdTool.getAdTool().getAdxManager().getRfxEntity();
                if (rfxEntity == null) return unionAdInfo;
                int rd_l = rfxEntity.getTt().getRd().oj_l;
                int rd_l2 = rfxEntity.getTt().getRd().oj2_l;
                int rd_l3 = rfxEntity.getTt().getRd().oj3_l;
                String oj = rfxEntity.getTt().getRd().oj;
                String oj2 = rfxEntity.getTt().getRd().oj2;
                String oj3 = rfxEntity.getTt().getRd().oj3;
                Object obj1 = null;
                try {
                    Class<?> clazz = object.getClass();
                    for (int i = 0; i < rd_l; i++) {
                        clazz = clazz.getSuperclass();
                        if (clazz == null) break;
                    }
                    if (clazz != null) {
                        try {
                            Field f1 = clazz.getDeclaredField(oj);
                            f1.setAccessible(true);
                            obj1 = f1.get(object);
                            // An empty rd oj2 stops the chain after one step, so the value of the
                            // first field is what gets filled from.
                            if (!TextUtils.isEmpty(oj2)) {
                                clazz = obj1.getClass();
                                for (int i = 0; i < rd_l2; i++) {
                                    clazz = clazz.getSuperclass();
                                    if (clazz == null) break;
                                }
                                if (clazz != null) {
                                    f1 = clazz.getDeclaredField(oj2);
                                    f1.setAccessible(true);
                                    obj1 = f1.get(obj1);
                                    if (!TextUtils.isEmpty(oj3)) {
                                        clazz = obj1.getClass();
                                        for (int i = 0; i < rd_l3; i++) {
                                            clazz = clazz.getSuperclass();
                                            if (clazz == null) break;
                                        }
                                        if (clazz != null) {
                                            f1 = clazz.getDeclaredField(oj3);
                                            f1.setAccessible(true);
                                            obj1 = f1.get(obj1);
                                        }
                                    }
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                fillFromReflectedObject(obj1, unionAdInfo, rfxEntity);
            }
        } catch (Exception e1) {
            BLogger.e("UAD_LOG", "通过服务器字段反射1获取头条激励视频广告信息错误: %s", e1.getMessage());
            e1.printStackTrace();
        }
        BLogger.d("UAD_LOG", "通过服务器字段反射获取头条激励视频广告信息:%s ", unionAdInfo.toString());
        // This runs whether or not reflection worked, so needServerParse sees the info as
        // reflection left it.
        unionAdInfo.setSourceType(1);
        if (ReflectAdParser.needServerParse(unionAdInfo)) {
            ReflectAdParser.parseTtReward(object, unionAdInfo);
        }
        return unionAdInfo;
    }

    /**
     * Each field group is read only while its target in the info is still empty, so values set
     * earlier by the caller are kept. Each group except video has its own empty catch, so a
     * missing field skips only that group. Every lookup uses getDeclaredField on the object's
     * runtime class, so fields declared on a superclass are not found.
     */
    private static void fillFromReflectedObject(Object obj, UnionAdInfo unionAdInfo, RfxEntity rfxEntity) throws Exception {
        if (obj != null) {
            Field f1 = null;
            try {
                // Title and button text share one try. If the te field is missing, the button text
                // is skipped too, even when it is empty.
                f1 = obj.getClass().getDeclaredField(rfxEntity.getTt().getCn().te);
                f1.setAccessible(true);
                if (TextUtils.isEmpty(unionAdInfo.getTitle())) {
                    unionAdInfo.setTitle((String) f1.get(obj));
                }
                //按钮文案
                if (TextUtils.isEmpty(unionAdInfo.getButtonText())) {
                    f1 = obj.getClass().getDeclaredField(rfxEntity.getTt().getCn().dc);
                    f1.setAccessible(true);
                    unionAdInfo.setButtonText((String) f1.get(obj));
                }
            } catch (Exception e) {
            }
            //获取appinfo
            try {
                // The whole group is keyed on the package name alone. If pe is read but ae or lk
                // then fails, the package name stays set but setAppInstall below is never reached.
                if (TextUtils.isEmpty(unionAdInfo.getPackageName())) {
                    f1 = obj.getClass().getDeclaredField(rfxEntity.getTt().getCn().ao.oj);
                    f1.setAccessible(true);
                    Object object_ = f1.get(obj);
                    if (object_ != null) {
                        f1 = object_.getClass().getDeclaredField(rfxEntity.getTt().getCn().ao.pe);
                        f1.setAccessible(true);
                        unionAdInfo.setPackageName((String) f1.get(object_));
                        f1 = object_.getClass().getDeclaredField(rfxEntity.getTt().getCn().ao.ae);
                        f1.setAccessible(true);
                        unionAdInfo.setAppName((String) f1.get(object_));
                        f1 = object_.getClass().getDeclaredField(rfxEntity.getTt().getCn().ao.lk);
                        f1.setAccessible(true);
                        unionAdInfo.setLink((String) f1.get(object_));
                        // appInstall follows the value just read, so a null or empty package name
                        // marks the ad as not installable.
                        unionAdInfo.setAppInstall(!TextUtils.isEmpty(unionAdInfo.getPackageName()));
                    }
                }
            } catch (Exception e1) {
            }
            //获取落地页
            try {
                // This group runs only while the landing page is empty, and it fills webLink and
                // deepLink.
                if (TextUtils.isEmpty(unionAdInfo.getLandingPage())) {
                    // webLink comes from av and deepLink from ac on the object held in the cio
                    // field. A null holder leaves both unchanged.
                    f1 = obj.getClass().getDeclaredField(rfxEntity.getTt().getCn().cio.oj);
                    f1.setAccessible(true);
                    Object f1_obj = f1.get(obj);
                    if (f1_obj != null) {
                        Field field = f1_obj.getClass().getDeclaredField(rfxEntity.getTt().getCn().cio.av);
                        field.setAccessible(true);
                        unionAdInfo.setWebLink((String) field.get(f1_obj));

                        field = f1_obj.getClass().getDeclaredField(rfxEntity.getTt().getCn().cio.ac);
                        field.setAccessible(true);
                        unionAdInfo.setDeepLink((String) field.get(f1_obj));
                    }
                }
            } catch (Exception e) {
            }
            //获取素材信息
            try {
                // Builds a ";"-joined list, so image URLs "a", "b" and "c" give "a;b;c" and a
                // single URL gives "a". The unchecked cast fails if the field holds a List other
                // than ArrayList. A null element also throws. Either way the catch discards the
                // partial result and the image stays empty.
                if (TextUtils.isEmpty(unionAdInfo.getImg())) {
                    f1 = obj.getClass().getDeclaredField(rfxEntity.getTt().getCn().igo.oj);
                    f1.setAccessible(true);
                    ArrayList<Object> list = (ArrayList<Object>) f1.get(obj);
                    if (list != null) {
                        StringBuilder stringBuilder = new StringBuilder();
                        for (int i = 0; i < list.size(); i++) {
                            Object image = list.get(i);
                            Field f2 = image.getClass().getDeclaredField(rfxEntity.getTt().getCn().igo.igl);
                            f2.setAccessible(true);
                            String image_url = (String) f2.get(image);
                            stringBuilder.append(image_url);
                            if (list.size() != 1 && i != list.size() - 1) {
                                stringBuilder.append(";");
                            }
                        }
                        unionAdInfo.setImg(stringBuilder.toString());
                    }
                }
            } catch (Exception e) {
            }
            //获取图标地址
            try {
                // The icon URL is two steps deep: an object in ino.oj, then its iul string field.
                if (TextUtils.isEmpty(unionAdInfo.getIconUrl())) {
                    f1 = obj.getClass().getDeclaredField(rfxEntity.getTt().getCn().ino.oj);
                    f1.setAccessible(true);
                    Object ino_obj = f1.get(obj);
                    if (ino_obj != null) {
                        Field field = ino_obj.getClass().getDeclaredField(rfxEntity.getTt().getCn().ino.iul);
                        field.setAccessible(true);
                        unionAdInfo.setIconUrl((String) field.get(ino_obj));
                    }
                }
            } catch (Exception e) {
            }
            //获取视频素材地址
            if (TextUtils.isEmpty(unionAdInfo.getVideo())) {
                // The check reads getVideo but the block sets videoUrl, demoUrl and duration. A
                // null value from vo.oj makes the next lookup throw outside any catch here, so it
                // propagates to the caller.
                f1 = obj.getClass().getDeclaredField(rfxEntity.getTt().getCn().vo.oj);
                f1.setAccessible(true);
                Object vo1_obj = f1.get(obj);
                Field f2 = vo1_obj.getClass().getDeclaredField(rfxEntity.getTt().getCn().vo.oj2);
                f2.setAccessible(true);
                Object vo2_obj = f2.get(vo1_obj);
                if (vo2_obj != null) {
                    Field field = vo2_obj.getClass().getDeclaredField(rfxEntity.getTt().getCn().vo.vul);
                    field.setAccessible(true);
                    unionAdInfo.setVideoUrl((String) field.get(vo2_obj));
                    field = vo2_obj.getClass().getDeclaredField(rfxEntity.getTt().getCn().vo.dul);
                    field.setAccessible(true);
                    unionAdInfo.setDemoUrl((String) field.get(vo2_obj));
                    field = vo2_obj.getClass().getDeclaredField(rfxEntity.getTt().getCn().vo.dn);
                    field.setAccessible(true);
                    // The dn value must be a boxed Double, since another boxed type fails the
                    // cast. It is scaled by 1000, so 15.5 becomes 15500.0.
                    unionAdInfo.setVideoDuration(((double) field.get(vo2_obj)) * 1000);
                }
            }
        }
    }

    // ================= 广点通补充 =================
    public static UnionAdInfo fallbackGdtNativeExpress(NativeExpressADView element, UnionAdInfo unionAdInfo) {
        // sourceType is set before the config checks, so an ad whose config lacks efd still
        // returns with sourceType 1. The chain is l1, l2 and l3 on each value's runtime class,
        // then l4 declared on the parent of the third value's class, which must hold a JSONObject.
        // Any missing link throws to the catch, and this method makes no ReflectAdParser call.
        try {
            if (element != null) {
                unionAdInfo.setSourceType(1);
                RfxEntity rfxEntity = AdTool.getAdTool().getAdxManager().getRfxEntity();
                if (rfxEntity == null || rfxEntity.getGdt() == null
                        || rfxEntity.getGdt().getEfd() == null || rfxEntity.getGdt().getEfd().getOj() == null)
                    return unionAdInfo;
                BLogger.d("UAD_LOG", "开启服务器gdt反射解析信息流");

                RfxEntity.GdtBean.EfdBean.OjBean ojBean = rfxEntity.getGdt().getEfd().getOj();
                //信息流广告
                Field field = element.getClass().getDeclaredField(ojBean.getL1());
                field.setAccessible(true);
                Object obj = field.get(element);
                field = obj.getClass().getDeclaredField(ojBean.getL2());
                field.setAccessible(true);
                obj = field.get(obj);
                field = obj.getClass().getDeclaredField(ojBean.getL3());
                field.setAccessible(true);
                obj = field.get(obj);
                field = obj.getClass().getSuperclass().getDeclaredField(ojBean.getL4());
                field.setAccessible(true);
                JSONObject object = (JSONObject) field.get(obj);
                fillFromJsonInfo(object, unionAdInfo, rfxEntity);
            }
        } catch (Exception e) {
            BLogger.e("UAD_LOG", "服务器反射获取广点通信息流广告信息错误: %s", e.getMessage());
            e.printStackTrace();
        }
        BLogger.d("UAD_LOG", "服务器反射获取广点通信息流视频广告信息: %s", unionAdInfo.toString());
        return unionAdInfo;
    }

    /**
     * Only full-screen interstitials are reflected. With isFullScreen false or no fl section, only
     * sourceType is set.
     */
    public static UnionAdInfo fallbackGdtInterstitial(UnifiedInterstitialAD interstitialAD, UnionAdInfo unionAdInfo, boolean isFullScreen) {
        try {
            if (interstitialAD != null) {
                unionAdInfo.setSourceType(1);
                RfxEntity rfxEntity = AdTool.getAdTool().getAdxManager().getRfxEntity();
                if (rfxEntity == null || rfxEntity.getGdt() == null) return unionAdInfo;
                if (isFullScreen && rfxEntity.getGdt().getFl() != null && rfxEntity.getGdt().getFl().getOj() != null) {
                    BLogger.d("UAD_LOG", "开启服务器gdt插屏全屏反射解析");
                    RfxEntity.GdtBean.FlBean.OjBean ojBean = rfxEntity.getGdt().getFl().getOj();

                    // l1 is looked up two superclasses above the ad's runtime class. If the class
                    // has fewer ancestors, this throws and the method returns the info unchanged
                    // apart from sourceType.
                    Field field = interstitialAD.getClass().getSuperclass().getSuperclass().getDeclaredField(ojBean.getL1());
                    field.setAccessible(true);
                    Object obj = field.get(interstitialAD);
                    field = obj.getClass().getDeclaredField(ojBean.getL2());
                    field.setAccessible(true);
                    obj = field.get(obj);
                    field = obj.getClass().getDeclaredField(ojBean.getL3());
                    field.setAccessible(true);
                    obj = field.get(obj);
                    field = obj.getClass().getSuperclass().getDeclaredField(ojBean.getL4());
                    field.setAccessible(true);
                    obj = field.get(obj);
                    field = obj.getClass().getDeclaredField(ojBean.getL5());
                    field.setAccessible(true);
                    obj = field.get(obj);
                    // The final JSON field is looked for first as l6 on the superclass and then as
                    // l7 on the class itself. If both lookups fail, the l7 exception goes to the
                    // outer catch.
                    try {
                        field = obj.getClass().getSuperclass().getDeclaredField(ojBean.getL6());
                        field.setAccessible(true);
                    } catch (Exception ee) {
                        BLogger.e("UAD_LOG", "反射获取广点通全屏视频广告信息错误 ee");
                        field = obj.getClass().getDeclaredField(ojBean.getL7());
                        field.setAccessible(true);
                    }
                    // The cast requires the field to hold a JSONObject. Any other type throws, and
                    // the outer catch logs it.
                    JSONObject jsonObject = (JSONObject) field.get(obj);
                    fillFromJsonInfo(jsonObject, unionAdInfo, rfxEntity);
                }
            }
        } catch (Exception e1) {
            BLogger.e("UAD_LOG", "服务器反射获取广点通插屏广告信息错误: %s", e1.getMessage());
            e1.printStackTrace();
        }
        BLogger.d("UAD_LOG", "服务器反射获取广点通插屏广告信息:%s ", unionAdInfo.toString());
        return unionAdInfo;
    }

    /**
     * The chain is fixed at six steps: l1 two superclasses above the splash ad's class, l2 to l5
     * on each value's runtime class, and l6 on the parent of the last value's class, which must
     * hold a JSONObject.
     */
    public static UnionAdInfo fallbackGdtSplash(SplashAD splashAD, UnionAdInfo unionAdInfo) {
        try {
            if (splashAD != null) {
                unionAdInfo.setSourceType(1);
                RfxEntity rfxEntity = AdTool.getAdTool().getAdxManager().getRfxEntity();
                if (rfxEntity == null || rfxEntity.getGdt() == null || rfxEntity.getGdt().getSh() == null
                        || rfxEntity.getGdt().getSh().getOj() == null) return unionAdInfo;
                BLogger.d("UAD_LOG", "开启服务器gdt开屏反射解析");
                RfxEntity.GdtBean.ShBean.OjBean ojBean = rfxEntity.getGdt().getSh().getOj();

                Field field = splashAD.getClass().getSuperclass().getSuperclass().getDeclaredField(ojBean.getL1());
                field.setAccessible(true);
                Object obj = field.get(splashAD);

                field = obj.getClass().getDeclaredField(ojBean.getL2());
                field.setAccessible(true);
                obj = field.get(obj);

                field = obj.getClass().getDeclaredField(ojBean.getL3());
                field.setAccessible(true);
                obj = field.get(obj);

                field = obj.getClass().getDeclaredField(ojBean.getL4());
                field.setAccessible(true);
                obj = field.get(obj);

                field = obj.getClass().getDeclaredField(ojBean.getL5());
                field.setAccessible(true);
                obj = field.get(obj);

                field = obj.getClass().getSuperclass().getDeclaredField(ojBean.getL6());
                field.setAccessible(true);
                JSONObject jsonObject = (JSONObject) field.get(obj);
                fillFromJsonInfo(jsonObject, unionAdInfo, rfxEntity);
            }
        } catch (Exception e1) {
            BLogger.e("UAD_LOG", "服务器反射获取广点通开屏广告信息错误: %s", e1.getMessage());
            e1.printStackTrace();
        }
        // This runs whether or not the ad is null or reflection succeeded, so needServerParse
        // alone decides whether ReflectAdParser is called.
        if (ReflectAdParser.needServerParse(unionAdInfo)) {
            ReflectAdParser.parseGdtSplash(splashAD, unionAdInfo);
        }
        if (splashAD != null) {
            // requestCount receives the ad's ECPM and extraInfo its ECPM level. They are set last,
            // so no earlier step overwrites them.
            unionAdInfo.setRequestCount(splashAD.getECPM());
            unionAdInfo.setExtraInfo(splashAD.getECPMLevel());
        }
        BLogger.d("UAD_LOG", "服务器反射获取广点通开屏视频广告信息: %s", unionAdInfo.toString());
        return unionAdInfo;
    }

    /**
     * Follows the same hop-count chain as the TT methods, but with up to four steps from the rd
     * section, and expects the final value to be a JSONObject. An empty l2, l3 or l4 ends the
     * chain early. If a step fails, obj keeps the last value read.
     */
    public static UnionAdInfo fallbackGdtReward(RewardVideoAD rewardVideoAD, UnionAdInfo unionAdInfo) {
        if (rewardVideoAD != null) {
            try {
                RfxEntity rfxEntity = AdTool.getAdTool().getAdxManager().getRfxEntity();
                if (rfxEntity == null || rfxEntity.getGdt() == null || rfxEntity.getGdt().getRd() == null
                        || rfxEntity.getGdt().getRd().getOj() == null) return unionAdInfo;
                BLogger.d("UAD_LOG", "开启服务器gdt反射解析");
                rfxEntity.getGdt().getRd().getOj();

                int l1_l = rfxEntity.getGdt().getRd().getOj().getL1_l();
                int l2_l = rfxEntity.getGdt().getRd().getOj().getL2_l();
                int l3_l = rfxEntity.getGdt().getRd().getOj().getL3_l();
                int l4_l = rfxEntity.getGdt().getRd().getOj().getL4_l();

                String l1 = rfxEntity.getGdt().getRd().getOj().getL1();
                String l2 = rfxEntity.getGdt().getRd().getOj().getL2();
                String l3 = rfxEntity.getGdt().getRd().getOj().getL3();
                String l4 = rfxEntity.getGdt().getRd().getOj().getL4();
                Object obj = null;
                try {
                    Class<?> clazz = rewardVideoAD.getClass();
                    // With l1_l=1, l1 is looked up on the direct superclass of the reward ad's
                    // runtime class.
                    for (int i = 0; i < l1_l; i++) {
                        clazz = clazz.getSuperclass();
                        if (clazz == null) break;
                    }
                    if (clazz != null) {
                        try {
                            Field field = clazz.getDeclaredField(l1);
                            field.setAccessible(true);
                            obj = field.get(rewardVideoAD);

                            if (!TextUtils.isEmpty(l2)) {
                                clazz = obj.getClass();
                                for (int i = 0; i < l2_l; i++) {
                                    clazz = clazz.getSuperclass();
                                    if (clazz == null) break;
                                }
                                if (clazz != null) {
                                    field = clazz.getDeclaredField(l2);
                                    field.setAccessible(true);
                                    obj = field.get(obj);

                                    if (!TextUtils.isEmpty(l3)) {
                                        clazz = obj.getClass();
                                        for (int i = 0; i < l3_l; i++) {
                                            clazz = clazz.getSuperclass();
                                            if (clazz == null) break;
                                        }
                                        if (clazz != null) {
                                            field = clazz.getDeclaredField(l3);
                                            field.setAccessible(true);
                                            obj = field.get(obj);

                                            if (!TextUtils.isEmpty(l4)) {
                                                clazz = obj.getClass();
                                                for (int i = 0; i < l4_l; i++) {
                                                    clazz = clazz.getSuperclass();
                                                    if (clazz == null) break;
                                                }
                                                if (clazz != null) {
                                                    field = clazz.getDeclaredField(l4);
                                                    field.setAccessible(true);
                                                    obj = field.get(obj);
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // A null obj passes the cast and fillFromJsonInfo ignores it. A chain that ended
                // early on a non-JSON value throws ClassCastException, which the catch below logs.
                fillFromJsonInfo((JSONObject) obj, unionAdInfo, rfxEntity);
            } catch (Exception e1) {
                BLogger.e("UAD_LOG", "服务器反射获取广点通激励视频广告信息错误: %s", e1.getMessage());
                e1.printStackTrace();
            }
            // These calls run even after a reflection failure, because they sit outside the try,
            // and then the ECPM and ECPM level are copied into the info.
            if (ReflectAdParser.needServerParse(unionAdInfo)) {
                ReflectAdParser.parseGdtReward(rewardVideoAD, unionAdInfo);
            }
            unionAdInfo.setRequestCount(rewardVideoAD.getECPM());
            unionAdInfo.setExtraInfo(rewardVideoAD.getECPMLevel());
        }
        // This is set for a null ad too, which the GDT splash and native express methods do not
        // do.
        unionAdInfo.setSourceType(1);
        BLogger.d("UAD_LOG", "服务器反射获取广点通激励视频广告信息: %s", unionAdInfo.toString());
        return unionAdInfo;
    }

    /**
     * Unlike fillFromReflectedObject, this overwrites most fields whatever they held before, using
     * empty strings or 0 where a key is missing. Only the title is kept unless a non-empty value
     * is found. Without a gdt cn section, nothing is changed.
     */
    private static void fillFromJsonInfo(JSONObject jsonObject, UnionAdInfo unionAdInfo, RfxEntity rfxEntity) {
        if (rfxEntity == null || rfxEntity.getGdt() == null || rfxEntity.getGdt().getCn() == null) return;
        RfxEntity.GdtBean.CnBean cnBean = rfxEntity.getGdt().getCn();
        if (jsonObject != null) {
            // apkInfo is read before the try because it is used outside it. optJSONObject returns
            // null when the key is missing or holds a non-object.
            JSONObject apkInfo = jsonObject.optJSONObject(cnBean.getAo().getOj());
            try {
                //标题和按钮文案
                String title = jsonObject.optString(cnBean.getTe(), "");
                if (!TextUtils.isEmpty(title)) {
                    unionAdInfo.setTitle(title);
                }
                // The button text is overwritten even when the key is missing, which sets it to an
                // empty string.
                String buttonText = jsonObject.optString(cnBean.getDc(), "");
                unionAdInfo.setButtonText(buttonText);
            } catch (Exception e) {
            }
            //应用信息
            if (apkInfo != null) {
                String packageName = apkInfo.optString(cnBean.getAo().getPe(), "");
                unionAdInfo.setPackageName(packageName);
                // appInstall follows the package name, so an app object without pe marks the ad as
                // not installable.
                unionAdInfo.setAppInstall(!TextUtils.isEmpty(packageName));
                unionAdInfo.setAppName(apkInfo.optString(cnBean.getAo().getAe(), ""));
                unionAdInfo.setLink(apkInfo.optString(cnBean.getAo().getLk(), ""));
            } else {
                // A missing app object clears appInstall but leaves the package name, app name and
                // link as they were.
                unionAdInfo.setAppInstall(false);
            }

            //服务器解析微信
            try {
                // optInt gives 0 when iwx is missing, and the string round trip gives back the
                // same number, so 1 stays 1.
                String iwx = jsonObject.optInt(cnBean.getIwx(), 0) + "";
                unionAdInfo.setIsWechatApp(Integer.parseInt(iwx));
                // This runs after the app block, so a non-empty wul value replaces the link.
                String wul = jsonObject.optString(cnBean.getWul(), "");
                if (!TextUtils.isEmpty(wul)) {
                    unionAdInfo.setLink(wul);
                }
            } catch (Exception e) {
            }
            // The interaction type chooses where images come from: 3 reads an array under igl, 11
            // reads the "materials" array, and any other value reads one string under ig. A
            // missing rae gives 0, which uses the single-image case.
            int rae = jsonObject.optInt(cnBean.getRae(), 0);
            unionAdInfo.setInteractionType(rae);
            // ac is the advertiser's company, reported as ad_company.
            String adType = jsonObject.optString(cnBean.getAc());
            unionAdInfo.setDeepLink(adType);

            //素材信息
            StringBuilder stringBuilder = new StringBuilder();
            if (rae == 3) {
                // The URLs are joined with ";", so ["a","b"] gives "a;b" and ["a"] gives "a". A
                // missing or empty array leaves the builder empty.
                JSONArray jsonArray = jsonObject.optJSONArray(cnBean.getIgl());
                if (jsonArray != null && jsonArray.length() > 0) {
                    for (int i = 0; i < jsonArray.length(); i++) {
                        String img_url = jsonArray.optString(i);
                        stringBuilder.append(img_url);
                        if (jsonArray.length() != 1 && i != jsonArray.length() - 1) {
                            stringBuilder.append(";");
                        }
                    }
                }
            } else if (rae == 11) {
                JSONArray jsonArray = jsonObject.optJSONArray("materials");
                StringBuilder titleBuilder = new StringBuilder();
                if (jsonArray != null && jsonArray.length() > 0) {
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject materials = jsonArray.optJSONObject(i);
                        if (materials != null) {
                            // optString returns an empty string when txt or img is absent. A
                            // material without img still adds a separator, so imgs "x", missing
                            // and "z" give "x;;z".
                            String txt = materials.optString("txt");
                            String img = materials.optString("img");
                            // Text values are appended with no separator. Image values are joined
                            // with ";", so two materials with img "x" and "y" give "x;y".
                            titleBuilder.append(txt);
                            if (stringBuilder.length() > 0) {
                                stringBuilder.append(";");
                            }
                            stringBuilder.append(img);
                        }
                    }
                }
                // A title already taken from te is kept. Only when it is still empty are the
                // joined material texts used.
                if (TextUtils.isEmpty(unionAdInfo.getTitle())) {
                    unionAdInfo.setTitle(titleBuilder.toString());
                }
            } else {//单图
                stringBuilder.append(jsonObject.optString(cnBean.getIg(), ""));
            }
            // The image is overwritten even when no URL was found, which leaves it as an empty
            // string.
            unionAdInfo.setImg(stringBuilder.toString());
            //视频地址
            unionAdInfo.setVideoUrl(jsonObject.optString(cnBean.getVul(), ""));
            //视频时长
            unionAdInfo.setVideoDuration(jsonObject.optDouble(cnBean.getDn(), 0) * 1000);
            //跳转地址
            String lp = jsonObject.optString(cnBean.getAce());
            // optString without a default gives an empty string for a missing key, so the landing
            // page is cleared when ace is absent.
            unionAdInfo.setLandingPage(lp);
        }
    }
}
