package com.lannevel.union.sdk.feed;

import android.text.TextUtils;

import com.bytedance.sdk.openadsdk.CSJSplashAd;
import com.bytedance.sdk.openadsdk.TTFullScreenVideoAd;
import com.bytedance.sdk.openadsdk.TTNativeExpressAd;
import com.bytedance.sdk.openadsdk.TTRewardVideoAd;
import com.lannevel.adx.sdk.AdTool;
import com.lannevel.adx.sdk.entity.RfxEntity;
import com.lannevel.adx.sdk.tracker.report.util.BLogger;
import com.qq.e.ads.rewardvideo.RewardVideoAD;
import com.qq.e.ads.splash.SplashAD;

import java.lang.reflect.Field;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Reads ad details out of ad SDK objects by reflection, using field names and superclass depths
 * from the RfxEntity config instead of fixed names. Every parse method fills in and returns the
 * same UnionAdInfo instance it was given.
 */
public class ReflectAdParser {

  /**
   * 判断是否要走服务器解析
   * */
  public static boolean needServerParse(UnionAdInfo adInfo) {
    // Server parsing is considered only when the config exists and its sh flag is set. A non-empty
    // package name always means no server parse.
    if (AdTool.getAdTool().getAdxManager().getRfx2Entity() != null
        && AdTool.getAdTool().getAdxManager().getRfx2Entity().isSh()) {
      if (!TextUtils.isEmpty(adInfo.getPackageName())) {
        return false;
      }

      // Download ads need a package name; other ads need a title. A download ad with a title but no
      // package name still returns true.
      if (adInfo.isAppInstall() && TextUtils.isEmpty(adInfo.getPackageName())) {
        BLogger.e("UAD_LOG", "下载类广告缺少包名，走服务器解析");
        return true;
      } else if (!adInfo.isAppInstall() && TextUtils.isEmpty(adInfo.getTitle())) {
        BLogger.e("UAD_LOG", "非下载类广告缺少标题，走服务器解析");
        return true;
      }
    }
    return false;
  }

  /**
   * 解析穿山甲模板广告信息
   */
  public static UnionAdInfo parseTtNativeExpress(
      TTNativeExpressAd ttNativeExpressAd, UnionAdInfo adInfo) {
    if (ttNativeExpressAd != null) {
      try {
        RfxEntity rfx2 = AdTool.getAdTool().getAdxManager().getRfx2Entity();
        if (rfx2 == null) {
          return adInfo;
        }

        Field field = null;
        try {
          // Tries the runtime class, then its superclass, then the grandparent class, because
          // declared fields are not inherited by getDeclaredField.
          field = ttNativeExpressAd.getClass().getDeclaredField(rfx2.getTt().getNfd().oj);
          field.setAccessible(true);
        } catch (Exception e) {
          BLogger.d(
              "UAD_LOG",
              "反射2TTNativeExpressAd Exception：%s",
              e.getMessage());
          try {
            field =
                ttNativeExpressAd
                    .getClass()
                    .getSuperclass()
                    .getDeclaredField(rfx2.getTt().getNfd().oj);
            field.setAccessible(true);
          } catch (Exception ee) {
            BLogger.d(
                "UAD_LOG",
                "反射2TTNativeExpressAd Exception ee：%s",
                ee.getMessage());
            try {
              field =
                  ttNativeExpressAd
                      .getClass()
                      .getSuperclass()
                      .getSuperclass()
                      .getDeclaredField(rfx2.getTt().getNfd().oj);
              field.setAccessible(true);
            } catch (Exception eee) {
              BLogger.d(
                  "UAD_LOG",
                  "反射2TTNativeExpressAd Exception eee：%s",
                  eee.getMessage());
            }
          }
        }

        // If none of the three levels declares the field, field is still null here and this
        // throws. The outer catch logs it, and sourceType is still set to 2.
        Object adobj = field.get(ttNativeExpressAd);
        parseTtInfo(adobj, adInfo, rfx2);
      } catch (Exception e) {
        BLogger.e(
            "UAD_LOG",
            "反射2获取头条模版广告信息错误:%s ",
            e.getMessage());
        e.printStackTrace();
      }
      // This is skipped when rfx2 is null, because of the early return. parseTtSplash sets
      // sourceType before that check instead.
      adInfo.setSourceType(2);
    }
    BLogger.d("UAD_LOG", "反射2获取头条模版广告信息:%s ", adInfo.toString());
    return adInfo;
  }

  public static UnionAdInfo parseTtSplash(
      CSJSplashAd csjSplashAd, UnionAdInfo adInfo) {
    if (csjSplashAd != null) {
      try {
        adInfo.setSourceType(2);
        RfxEntity rfx2 = AdTool.getAdTool().getAdxManager().getRfx2Entity();
        if (rfx2 == null) {
          return adInfo;
        }
        // Depths and names are read together from the sh config. An empty oj2 or oj3 stops the
        // descent at the previous level.
        int oj_lsp = rfx2.getTt().getSh().oj_l;
        int oj2_lsp = rfx2.getTt().getSh().oj2_l;
        int oj3_lsp = rfx2.getTt().getSh().oj3_l;
        String ojsp = rfx2.getTt().getSh().oj;
        String ojsp2 = rfx2.getTt().getSh().oj2;
        String ojsp3 = rfx2.getTt().getSh().oj3;
        Object adObj = null;

        try {
          Class<?> clazz = csjSplashAd.getClass();
          // Climbs oj_lsp superclass levels before looking up the field, because getDeclaredField
          // only sees fields declared on that exact class. A depth of 0 means the runtime class.
          // If the chain runs out, clazz is null, adObj stays null and parseTtInfo returns without
          // changes.
          for (int i = 0; i < oj_lsp; i++) {
            clazz = clazz.getSuperclass();
            if (clazz == null) break;
          }
          if (clazz != null) {
            try {
              Field ojsllpField = clazz.getDeclaredField(ojsp);
              ojsllpField.setAccessible(true);
              Object ojsllp = ojsllpField.get(csjSplashAd);
              adObj = ojsllp;
              // Each deeper hop runs only when its name is non-empty. adObj is assigned before
              // descending, so a failure at a deeper level leaves the last level that was read.
              // For example, a missing oj2 field keeps the first-level object.
              if (!TextUtils.isEmpty(ojsp2)) {
                Class<?> clazz2 = ojsllp.getClass();
                for (int i = 0; i < oj2_lsp; i++) {
                  clazz2 = clazz2.getSuperclass();
                  if (clazz2 == null) break;
                }
                if (clazz2 != null) {
                  Field ojsllpField2 = clazz2.getDeclaredField(ojsp2);
                  ojsllpField2.setAccessible(true);
                  Object ojsllp2 = ojsllpField2.get(ojsllp);
                  adObj = ojsllp2;
                  if (!TextUtils.isEmpty(ojsp3)) {
                    Class<?> clazz3 = ojsllp2.getClass();
                    for (int i = 0; i < oj3_lsp; i++) {
                      clazz3 = clazz3.getSuperclass();
                      if (clazz3 == null) break;
                    }
                    if (clazz3 != null) {
                      Field ojsllpField3 = clazz3.getDeclaredField(ojsp3);
                      ojsllpField3.setAccessible(true);
                      adObj = ojsllpField3.get(ojsllp2);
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

        parseTtInfo(adObj, adInfo, rfx2);
      } catch (Exception e) {
        BLogger.e(
            "UAD_LOG",
            "通过服务器字段反射2获取头条开屏广告信息错误: %s",
            e.getMessage());
        e.printStackTrace();
      }
    }
    BLogger.d("UAD_LOG", "通过服务器字段反射2获取头条开屏广告信息: %s", adInfo.toString());
    return adInfo;
  }

  /**
   * 解析穿山甲全屏视频
   */
  public static UnionAdInfo parseTtFullScreen(
      TTFullScreenVideoAd fullScreenVideoAd, UnionAdInfo adInfo) {
    if (fullScreenVideoAd != null) {
      try {
        RfxEntity rfx2 = AdTool.getAdTool().getAdxManager().getRfx2Entity();
        if (rfx2 == null) {
          return adInfo;
        }
        // Same descent scheme as the splash path, but driven by the fl config.
        int oj_l = rfx2.getTt().getFl().oj_l;
        int oj2_l = rfx2.getTt().getFl().oj2_l;
        int oj3_l = rfx2.getTt().getFl().oj3_l;
        String oj = rfx2.getTt().getFl().oj;
        String oj2 = rfx2.getTt().getFl().oj2;
        String oj3 = rfx2.getTt().getFl().oj3;
        Object adObj = null;

        try {
          Class<?> clazz = fullScreenVideoAd.getClass();
          for (int i = 0; i < oj_l; i++) {
            clazz = clazz.getSuperclass();
            if (clazz == null) break;
          }
          if (clazz != null) {
            try {
              Field ojllpField = clazz.getDeclaredField(oj);
              ojllpField.setAccessible(true);
              Object ojllp = ojllpField.get(fullScreenVideoAd);
              adObj = ojllp;

              if (!TextUtils.isEmpty(oj2)) {
                Class<?> clazz2 = ojllp.getClass();
                for (int i = 0; i < oj2_l; i++) {
                  clazz2 = clazz2.getSuperclass();
                  if (clazz2 == null) break;
                }
                if (clazz2 != null) {
                  Field field = clazz2.getDeclaredField(oj2);
                  field.setAccessible(true);
                  Object object = field.get(ojllp);
                  adObj = object;

                  if (!TextUtils.isEmpty(oj3)) {
                    Class<?> clazz3 = object.getClass();
                    for (int i = 0; i < oj3_l; i++) {
                      clazz3 = clazz3.getSuperclass();
                      if (clazz3 == null) break;
                    }
                    if (clazz3 != null) {
                      Field field2 = clazz3.getDeclaredField(oj3);
                      field2.setAccessible(true);
                      adObj = field2.get(object);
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

        parseTtInfo(adObj, adInfo, rfx2);
      } catch (Exception e) {
        BLogger.e(
            "UAD_LOG",
            "通过服务器字段反射2获取头条全屏视频广告信息错误: %s",
            e.getMessage());
        e.printStackTrace();
      }
      BLogger.d("UAD_LOG", "服务器字段反射2获取头条全屏视频广告信息: %s", adInfo.toString());

      // The check must come after parsing, because it reads the package name and title that
      // parseTtInfo fills in.
      adInfo.setSourceType(2);
      if (needServerParse(adInfo)) {
        dismissAd(fullScreenVideoAd);
      }
    }
    return adInfo;
  }

  /**
   * 解析穿山甲激励视频广告
   */
  public static UnionAdInfo parseTtReward(
      TTRewardVideoAd rewardVideoAd, UnionAdInfo unionAdInfo) {
    if (rewardVideoAd != null) {
      try {
        RfxEntity rfx2 = AdTool.getAdTool().getAdxManager().getRfx2Entity();
        if (rfx2 == null) {
          return unionAdInfo;
        }

        // Same descent scheme again, driven by the rd config.
        int oj_l = rfx2.getTt().getRd().oj_l;
        int oj2_l = rfx2.getTt().getRd().oj2_l;
        int oj3_l = rfx2.getTt().getRd().oj3_l;
        String oj = rfx2.getTt().getRd().oj;
        String oj2 = rfx2.getTt().getRd().oj2;
        String oj3 = rfx2.getTt().getRd().oj3;

        Object adObj = null;

        try {
          Class<?> clazz = rewardVideoAd.getClass();
          for (int i = 0; i < oj_l; i++) {
            clazz = clazz.getSuperclass();
            if (clazz == null) break;
          }
          if (clazz != null) {
            try {
              Field ojllpField = clazz.getDeclaredField(oj);
              ojllpField.setAccessible(true);
              Object ojllp = ojllpField.get(rewardVideoAd);
              adObj = ojllp;

              if (!TextUtils.isEmpty(oj2)) {
                Class<?> clazz2 = ojllp.getClass();
                for (int i = 0; i < oj2_l; i++) {
                  clazz2 = clazz2.getSuperclass();
                  if (clazz2 == null) break;
                }
                if (clazz2 != null) {
                  Field field = clazz2.getDeclaredField(oj2);
                  field.setAccessible(true);
                  Object object = field.get(ojllp);
                  adObj = object;

                  if (!TextUtils.isEmpty(oj3)) {
                    Class<?> clazz3 = object.getClass();
                    for (int i = 0; i < oj3_l; i++) {
                      clazz3 = clazz3.getSuperclass();
                      if (clazz3 == null) break;
                    }
                    if (clazz3 != null) {
                      Field field2 = clazz3.getDeclaredField(oj3);
                      field2.setAccessible(true);
                      adObj = field2.get(object);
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

        parseTtInfo(adObj, unionAdInfo, rfx2);
      } catch (Exception e) {
        BLogger.e(
            "UAD_LOG",
            "通过服务器字段反射2获取头条激励视频广告信息错误: %s",
            e.getMessage());
        e.printStackTrace();
      }
      // sourceType is set even when parsing threw, as long as rfx2 was present.
      unionAdInfo.setSourceType(2);
      if (needServerParse(unionAdInfo)) {
        dismissAd(rewardVideoAd);
      }
    }
    BLogger.d("UAD_LOG", "通过服务器字段反射2获取头条激励视频广告信息: %s", unionAdInfo.toString());
    return unionAdInfo;
  }

  private static void dismissAd(Object adObj) {
  }

  private static void parseTtInfo(Object adObj, UnionAdInfo adInfo, RfxEntity rfx2)
      throws Exception {

    // A null object means nothing could be resolved, and adInfo is left as it was.
    if (adObj == null) return;
    Class<?> adClazz = adObj.getClass();

    // This lookup is outside the try below, so a missing title field throws to the caller's catch
    // and skips every later section, including images, icon and video.
    Field te = adClazz.getDeclaredField(rfx2.getTt().getCn().te);
    // Title and button text share one try, so a missing dc field still keeps the title already
    // set.
    try {
      te.setAccessible(true);
      String tVal = (String) te.get(adObj);
      adInfo.setTitle(tVal);

      Field dc = adClazz.getDeclaredField(rfx2.getTt().getCn().dc);
      dc.setAccessible(true);
      String dcVal = (String) dc.get(adObj);

      adInfo.setButtonText(dcVal);
    } catch (Exception e) {
      BLogger.e(
          "UAD_LOG",
          "通过服务器字段反射2获取头条parseTTInfo描述错误:%s ",
          e.getMessage());
    }

    try {
      // The download-info object is optional. When it is null, package, app name and link are not
      // touched.
      Field adsp = adClazz.getDeclaredField(rfx2.getTt().getCn().ao.oj);
      adsp.setAccessible(true);
      Object mAppDownloadInfo = adsp.get(adObj);

      if (mAppDownloadInfo != null) {
        Field pe =
            mAppDownloadInfo
                .getClass()
                .getDeclaredField(rfx2.getTt().getCn().ao.pe);
        pe.setAccessible(true);
        String pack = (String) pe.get(mAppDownloadInfo);
        adInfo.setPackageName(pack);

        Field ae =
            mAppDownloadInfo
                .getClass()
                .getDeclaredField(rfx2.getTt().getCn().ao.ae);
        ae.setAccessible(true);
        adInfo.setAppName((String) ae.get(mAppDownloadInfo));

        Field lk =
            mAppDownloadInfo
                .getClass()
                .getDeclaredField(rfx2.getTt().getCn().ao.lk);
        lk.setAccessible(true);
        adInfo.setLink((String) lk.get(mAppDownloadInfo));
        // appInstall is updated only when the download-info object exists. Otherwise the earlier
        // value stays.
        adInfo.setAppInstall(!TextUtils.isEmpty(adInfo.getPackageName()));
      }
    } catch (Exception e) {
      BLogger.e(
          "UAD_LOG",
          "通过服务器字段反射2获取头条parseTTInfo包信息错误:%s ",
          e.getMessage());
    }

    try {
      Field cio = adClazz.getDeclaredField(rfx2.getTt().getCn().cio.oj);
      cio.setAccessible(true);
      Object mCompanyInfoObj = cio.get(adObj);
      // Company info is optional. When it is null, web link and company name keep their earlier
      // values.
      if (mCompanyInfoObj != null) {
        Field av =
            mCompanyInfoObj
                .getClass()
                .getDeclaredField(rfx2.getTt().getCn().cio.av);
        av.setAccessible(true);
        adInfo.setWebLink((String) av.get(mCompanyInfoObj));

        Field ac =
            mCompanyInfoObj
                .getClass()
                .getDeclaredField(rfx2.getTt().getCn().cio.ac);
        ac.setAccessible(true);
        adInfo.setDeepLink((String) ac.get(mCompanyInfoObj));
      }
    } catch (Exception e) {
      BLogger.e(
          "UAD_LOG",
          "通过服务器字段反射2获取头条parseTTInfo公司信息错误:%s ",
          e.getMessage());
    }

    try {
      // 解析图片地址
      Field igo =
          adClazz.getDeclaredField(rfx2.getTt().getCn().igo.oj);
      igo.setAccessible(true);
      // A single element without the igl field aborts the whole loop, so img is left unset rather
      // than partly filled.
      ArrayList<Object> imgObjList = (ArrayList<Object>) igo.get(adObj);
      if (imgObjList != null) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < imgObjList.size(); i++) {
          Object imagObj = imgObjList.get(i);
          Field igl =
              imagObj
                  .getClass()
                  .getDeclaredField(rfx2.getTt().getCn().igo.igl);

          igl.setAccessible(true);
          sb.append((String) igl.get(imagObj));
          // The separator goes only between entries. For example, three URLs give "a;b;c" and one
          // URL gives "a".
          if (imgObjList.size() != 1 && i != imgObjList.size() - 1) {
            sb.append(";");
          }
        }

        adInfo.setImg(sb.toString());
      }
    } catch (Exception e) {
      BLogger.e(
          "UAD_LOG",
          "通过服务器字段反射2获取头条parseTTInfo图片信息错误:%s ",
          e.getMessage());
    }

    try {
      // 解析ICON地址
      Field ino =
          adClazz.getDeclaredField(rfx2.getTt().getCn().ino.oj);
      ino.setAccessible(true);
      Object iconObj = ino.get(adObj);
      if (iconObj != null) {
        Field iul =
            iconObj
                .getClass()
                .getDeclaredField(rfx2.getTt().getCn().ino.iul);
        iul.setAccessible(true);
        adInfo.setIconUrl((String) iul.get(iconObj));
      }
    } catch (Exception e) {
      BLogger.e(
          "UAD_LOG",
          "通过服务器字段反射2获取头条parseTTInfo icon信息错误:%s ",
          e.getMessage());
    }

    try {
      // 解析视频信息
      Field vo = adClazz.getDeclaredField(rfx2.getTt().getCn().vo.oj);
      vo.setAccessible(true);
      Object videoObj = vo.get(adObj);
      // videoObj is not null-checked. A null value throws, and the catch below logs it, leaving
      // the video fields unset.
      Field vif =
          videoObj.getClass().getDeclaredField(rfx2.getTt().getCn().vo.oj2);
      vif.setAccessible(true);
      Object videoInfoObj = vif.get(videoObj);

      if (videoInfoObj != null) {
        Field vul =
            videoInfoObj
                .getClass()
                .getDeclaredField(rfx2.getTt().getCn().vo.vul);
        vul.setAccessible(true);
        adInfo.setVideoUrl((String) vul.get(videoInfoObj));

        Field dul =
            videoInfoObj
                .getClass()
                .getDeclaredField(rfx2.getTt().getCn().vo.dul);
        dul.setAccessible(true);
        adInfo.setDemoUrl((String) dul.get(videoInfoObj));

        Field dn =
            videoInfoObj
                .getClass()
                .getDeclaredField(rfx2.getTt().getCn().vo.dn);
        dn.setAccessible(true);
        Double dtime = (Double) dn.get(videoInfoObj);
        // The duration is scaled by 1000, so 15.0 becomes 15000.0.
        adInfo.setVideoDuration(dtime * 1000);
      }
    } catch (Exception e) {
      BLogger.e(
          "UAD_LOG",
          "通过服务器字段反射2获取头条parseTTInfo视频信息错误:%s ",
          e.getMessage());
    }
  }

  /**
   * 解析广点通开屏广告
   */
  public static UnionAdInfo parseGdtSplash(SplashAD splashAD, UnionAdInfo unionAdInfo) {
    if (splashAD != null) {
      try {
        unionAdInfo.setSourceType(2);
        RfxEntity rfx2 = AdTool.getAdTool().getAdxManager().getRfx2Entity();
        // Any missing level of the gdt splash config returns early, with sourceType already set to
        // 2.
        if (rfx2 == null || rfx2.getGdt() == null || rfx2.getGdt().getSh() == null ||
            rfx2.getGdt().getSh().getOj() == null) {
          return unionAdInfo;
        }
        BLogger.d("UAD_LOG", "开启服务器gdt开屏反射2解析");

        RfxEntity.GdtBean.ShBean.OjBean ojBean = rfx2.getGdt().getSh().getOj();
        // The first field is declared two classes above the runtime class.
        Field l1 = splashAD.getClass().getSuperclass().getSuperclass().getDeclaredField(ojBean.getL1());
        l1.setAccessible(true);
        Object l1Obj = l1.get(splashAD);

        Field l2 = l1Obj.getClass().getDeclaredField(ojBean.getL2());
        l2.setAccessible(true);
        Object l2Obj = l2.get(l1Obj);

        Field l3 = l2Obj.getClass().getDeclaredField(ojBean.getL3());
        l3.setAccessible(true);
        Object l3Obj = l3.get(l2Obj);

        Field l4 = l3Obj.getClass().getDeclaredField(ojBean.getL4());
        l4.setAccessible(true);
        Object l4Obj = l4.get(l3Obj);

        Field l5 = l4Obj.getClass().getDeclaredField(ojBean.getL5());
        l5.setAccessible(true);
        Object l5Obj = l5.get(l4Obj);

        // the JSON field is declared on the superclass of the last object
        Field l6 = l5Obj.getClass().getSuperclass().getDeclaredField(ojBean.getL6());
        l6.setAccessible(true);
        JSONObject result = (JSONObject) l6.get(l5Obj);
        parseJsonInfo(result, unionAdInfo, rfx2);
      } catch (Exception e) {
        BLogger.e(
            "UAD_LOG",
            "服务器反射2获取广点通开屏广告信息错误: %s",
            e.getMessage());
        e.printStackTrace();
      }
    }
    BLogger.d("UAD_LOG", "服务器反射2获取广点通激励视频广告信息: %s", unionAdInfo.toString());
    return unionAdInfo;
  }

  /**
   * 解析广点通激励视频广告
   */
  public static UnionAdInfo parseGdtReward(RewardVideoAD rewardVideoAD, UnionAdInfo unionAdInfo) {
    if (rewardVideoAD != null) {
      try {
        unionAdInfo.setSourceType(2);
        RfxEntity rfx2 = AdTool.getAdTool().getAdxManager().getRfx2Entity();
        if (rfx2 == null || rfx2.getGdt() == null || rfx2.getGdt().getRd() == null ||
            rfx2.getGdt().getRd().getOj() == null) {
          return unionAdInfo;
        }
        BLogger.d("UAD_LOG", "开启服务器gdt反射2解析");

        // The reward path uses its own OjBean from the rd config, separate from the splash one.
        RfxEntity.GdtBean.RdBean.OjBean ojBean = rfx2.getGdt().getRd().getOj();
        // As with splash, the first field lives two classes above the runtime class.
        Field l1 = rewardVideoAD.getClass().getSuperclass().getSuperclass().getDeclaredField(ojBean.getL1());
        l1.setAccessible(true);
        Object l1Obj = l1.get(rewardVideoAD);

        Field l2 = l1Obj.getClass().getDeclaredField(ojBean.getL2());
        l2.setAccessible(true);
        Object l2Obj = l2.get(l1Obj);

        Field l3 = l2Obj.getClass().getDeclaredField(ojBean.getL3());
        l3.setAccessible(true);

        RfxEntity.GdtBean.CnBean cnBean = rfx2.getGdt().getCn();

        // falls back to the second-level object when the third level cannot be read
        Object result = l2Obj;
        try {
          result = l3.get(l2Obj);
          Field rae;
          Field dul;

          rae = result.getClass().getDeclaredField(
              cnBean.getRae());
          rae.setAccessible(true);
          // Only the enum constant's name is stored as the type.
          Enum re = (Enum) rae.get(result);
          unionAdInfo.setGdtAdType(re.name());

          dul = result.getClass().getDeclaredField(
              cnBean.getDul());

          dul.setAccessible(true);
          unionAdInfo.setDemoUrl((String) dul.get(result));
        } catch (Exception ie) {
        }

        Field l4 = result.getClass().getSuperclass().getDeclaredField(
            ojBean.getL4());
        l4.setAccessible(true);
        parseJsonInfo((JSONObject) l4.get(result), unionAdInfo, rfx2);
      } catch (Exception e) {
        BLogger.e(
            "UAD_LOG",
            "服务器反射2获取广点通激励视频广告信息错误:%s ",
            e.getMessage());
        e.printStackTrace();
      }
    }
    BLogger.d("UAD_LOG", "服务器反射2获取广点通激励视频广告信息:%s ", unionAdInfo.toString());
    return unionAdInfo;
  }

  private static void parseJsonInfo(JSONObject json, UnionAdInfo adInfo,
      RfxEntity rfx2) {

    // The config checks come before the json check. Either failing returns with adInfo unchanged.
    if (rfx2 == null || rfx2.getGdt() == null || rfx2.getGdt().getCn() == null) return;
    RfxEntity.GdtBean.CnBean cn = rfx2.getGdt().getCn();
    if (json == null) return;

    JSONObject adData = json.optJSONObject(cn.getAo().getOj());
    try {
      String name = json.optString(cn.getTe(), "");
      // The title is overwritten only by a non-empty value. Button text below is always
      // overwritten, even with "".
      if (!TextUtils.isEmpty(name)) {
        adInfo.setTitle(name); // 标题
      }
      adInfo.setButtonText(json.optString(cn.getDc(), ""));
    } catch (Exception e) {
    }

    // Without the download object, the ad counts as having no package, and package name, app name
    // and link keep their earlier values here.
    if (adData != null) {
      String pack = adData.optString(cn.getAo().getPe(), "");
      adInfo.setPackageName(pack); // 包名
      adInfo.setAppInstall(!TextUtils.isEmpty(pack));// 是下载类广告
      adInfo
          .setAppName(adData.optString(cn.getAo().getAe(), ""));
      adInfo.setLink(adData.optString(cn.getAo().getLk(), ""));
    } else {
      adInfo.setAppInstall(false);// 非下载类广告
    }

    try {
      int isWechat = json.optInt(cn.getIwx(), 0);
      adInfo.setIsWechatApp(isWechat);

      String wulStr = json.optString(cn.getWul(), "");
      // This runs after the package block, so a non-empty value replaces the link set from adData.
      if (!TextUtils.isEmpty(wulStr)) {
        adInfo.setLink(wulStr);
      }
    } catch (Exception e) {
    }


    // The interaction type selects the image source. Type 3 joins a URL array with ';'. Type 11
    // joins the img values of "materials" with ';' too. Any other value reads a single string.
    int type = json.optInt(cn.getRae(), 0);
    adInfo.setInteractionType(type);
    // org.json's optString without a default gives "" for a missing key.
    adInfo.setDeepLink(json.optString(cn.getAc()));

    StringBuilder sb = new StringBuilder();
    if (type == 3) {
      JSONArray imgs = json.optJSONArray(cn.getIgl());
      if (imgs != null && imgs.length() > 0) {
        for (int i = 0; i < imgs.length(); i++) {
          sb.append(imgs.optString(i));
          if (!(imgs.length() == 1 || i == imgs.length() - 1)) {
            sb.append(";");
          }
        }
      }
    } else if (type == 11) {
      JSONArray imgs = json.optJSONArray("materials");
      StringBuilder sb1 = new StringBuilder();
      if (imgs != null && imgs.length() > 0) {
        for (int i = 0; i < imgs.length(); i++) {
          JSONObject item = imgs.optJSONObject(i);
          if (item != null) {
            sb1.append(item.optString("txt"));
            if (sb.length() > 0) {
              sb.append(";");
            }
            sb.append(item.optString("img"));
          }
        }
      }
      // Type 11 uses the concatenated "txt" values as the title only when no title was set above.
      if (TextUtils.isEmpty(adInfo.getTitle())) {
        adInfo.setTitle(sb1.toString());
      }
    } else {
      sb.append(json.optString(cn.getIg(), ""));
    }
    adInfo.setImg(sb.toString());

    adInfo.setVideoUrl(json.optString(cn.getVul(), ""));
    // Same ×1000 scaling as the Pangle path. A missing key gives 0.
    adInfo.setVideoDuration(json.optDouble(cn.getDn(), 0) * 1000);

    // Same default: a missing key leaves an empty landing page.
    adInfo.setLandingPage(json.optString(cn.getAce()));
  }
}
