/*
 * Models one page of videos. Only VideoBean is Parcelable, so a single video can be passed between
 * Android components but the page cannot. writeToParcel writes title, image_url and url in that
 * order, and the Parcel constructor reads them in the same order. A new field must be added at the
 * same position in both.
 */
package com.syneria.qingyou.bean;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

/**
 * A page of videos, as video.php answers it.
 */
public class Video {
    private int total_count;
    private List<VideoBean> video;

    public int getTotal_count() {
        return total_count;
    }

    public List<VideoBean> getVideo() {
        return video;
    }

    /**
     * Declaring the Parcel constructor removes the default constructor, so code elsewhere gets
     * instances only through CREATOR or reflection-based parsing.
     */
    public static class VideoBean implements Parcelable {
        private String title;
        private String image_url;
        /**
         * The video's address.
         */
        private String url;

        public String getTitle() {
            return title;
        }

        public String getImage_url() {
            return image_url;
        }

        public String getUrl() {
            return url;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(this.title);
            dest.writeString(this.image_url);
            dest.writeString(this.url);
        }

        protected VideoBean(Parcel in) {
            this.title = in.readString();
            this.image_url = in.readString();
            this.url = in.readString();
        }

        public static final Creator<VideoBean> CREATOR = new Creator<VideoBean>() {
            @Override
            public VideoBean createFromParcel(Parcel source) {
                return new VideoBean(source);
            }

            @Override
            public VideoBean[] newArray(int size) {
                return new VideoBean[size];
            }
        };
    }
}
