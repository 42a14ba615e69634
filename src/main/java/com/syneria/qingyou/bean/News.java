/*
 * Models a page of news items, each with a title, a link, a picture address, a digest, a type code
 * and a hit count. Only the item implements Parcelable, so a single item can be flattened into an
 * Android Parcel and rebuilt, while the page holder stays a plain object with getters.
 */
package com.syneria.qingyou.bean;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

/**
 * A page of news, as news.php answers it.
 */
public class News {
    private int total_count;
    /**
     * Nothing here checks total_count against the size of news.
     */
    private List<NewsBean> news;

    public int getTotal_count() {
        return total_count;
    }

    public List<NewsBean> getNews() {
        return news;
    }

    public static class NewsBean implements Parcelable {
        private String title;
        private String url;
        private String image_url;
        private String digest;
        /**
         * 1 top item, 4 also featured, 6 without picture.
         */
        private int type;
        private int hit;

        public String getTitle() {
            return title;
        }

        public String getUrl() {
            return url;
        }

        public String getImage_url() {
            return image_url;
        }

        public String getDigest() {
            return digest;
        }

        public int getType() {
            return type;
        }

        public int getHit() {
            return hit;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // Four strings, then two ints; the Parcel constructor reads them back in exactly this
            // order, so a field added on one side must be added at the same place on the other.
            dest.writeString(this.title);
            dest.writeString(this.url);
            dest.writeString(this.image_url);
            dest.writeString(this.digest);
            dest.writeInt(this.type);
            dest.writeInt(this.hit);
        }

        /**
         * Protected, so code outside the package and subclasses rebuilds an item through CREATOR
         * instead of calling this directly.
         */
        protected NewsBean(Parcel in) {
            this.title = in.readString();
            this.url = in.readString();
            this.image_url = in.readString();
            this.digest = in.readString();
            this.type = in.readInt();
            this.hit = in.readInt();
        }

        /**
         * Android finds this CREATOR by name to rebuild a NewsBean from a parcel; newArray only
         * allocates an empty array of the given size.
         */
        public static final Creator<NewsBean> CREATOR = new Creator<NewsBean>() {
            @Override
            public NewsBean createFromParcel(Parcel source) {
                return new NewsBean(source);
            }

            @Override
            public NewsBean[] newArray(int size) {
                return new NewsBean[size];
            }
        };
    }
}
