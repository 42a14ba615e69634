/*
 * Gson model of the home banners, each a picture with its link.
 */
package com.syneria.qingyou.bean;

import java.util.List;

/**
 * The home banners, as banner.php answers it.
 */
public class Banner {
    private List<BannersBean> banners;

    public List<BannersBean> getBanners() {
        return banners;
    }

    public static class BannersBean {
        private String image_url;
        private String url;

        public String getImage_url() {
            return image_url;
        }

        public String getUrl() {
            return url;
        }
    }
}
