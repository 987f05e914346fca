/*
 * Plain holder for one recommended app, whose three public string fields are set from outside and
 * written out together by toString.
 */
package ringtone.maker.util.recommend;

/**
 * One app entry of the "json_recommend_apps_menu" remote config value.
 */
public class RecommendAppInfo {

    public String packageName;

    public String uri;

    public String iconUri;

    @Override
    public String toString() {
        return "RecommendAppInfo{packageName=" + packageName + ", uri=" + uri + ", iconUri=" + iconUri + "}";
    }
}
