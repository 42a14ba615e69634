/*
 * Gson model of one page of forum posts. A BbsBean is Parcelable with its author and images, so a
 * whole post can travel in an Intent. Each writeToParcel and its matching Parcel constructor
 * handle the same fields in the same order. The nested author and image types have their own
 * CREATORs, which the post uses to rebuild them.
 */
package com.syneria.qingyou.bean;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

/**
 * A page of forum posts, as bbs.php answers it.
 */
public class Bbs {
    /**
     * The post count across all pages; the posts of this page are in the bbs list.
     */
    private int total_count;
    private List<BbsBean> bbs;

    public int getTotal_count() {
        return total_count;
    }

    public List<BbsBean> getBbs() {
        return bbs;
    }

    public static class BbsBean implements Parcelable {
        private String bbs_id;
        private String title;
        private String content;
        private String created_date;
        private String category;
        private String sub_category;
        private String district;
        private int hit;
        private UserBean user;
        private List<ImagesBean> images;

        public String getBbs_id() {
            return bbs_id;
        }

        public String getTitle() {
            return title;
        }

        public String getContent() {
            return content;
        }

        public String getCreated_date() {
            return created_date;
        }

        public String getCategory() {
            return category;
        }

        public String getSub_category() {
            return sub_category;
        }

        public String getDistrict() {
            return district;
        }

        public int getHit() {
            return hit;
        }

        public UserBean getUser() {
            return user;
        }

        public List<ImagesBean> getImages() {
            return images;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        /**
         * The order of the writes below is the order the Parcel constructor reads them; changing
         * one side without the other shifts every later field.
         */
        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(this.bbs_id);
            dest.writeString(this.title);
            dest.writeString(this.content);
            dest.writeString(this.created_date);
            dest.writeString(this.category);
            dest.writeString(this.sub_category);
            dest.writeString(this.district);
            dest.writeInt(this.hit);
            // writeParcelable writes the class name before the contents; readParcelable below uses
            // UserBean's class loader to find that class again. A null user is written as null and
            // read back as null.
            dest.writeParcelable(this.user, flags);
            // writeTypedList writes the count and then each image without a class name, which is
            // why the reader needs ImagesBean.CREATOR. A null list is written as -1 and read back
            // as null.
            dest.writeTypedList(this.images);
        }

        /**
         * Reads in the same order as writeToParcel: seven strings, the int, the author, then the
         * images.
         */
        protected BbsBean(Parcel in) {
            this.bbs_id = in.readString();
            this.title = in.readString();
            this.content = in.readString();
            this.created_date = in.readString();
            this.category = in.readString();
            this.sub_category = in.readString();
            this.district = in.readString();
            this.hit = in.readInt();
            // The class loader must be able to load UserBean, so the one belonging to UserBean is
            // passed.
            this.user = in.readParcelable(UserBean.class.getClassLoader());
            // createTypedArrayList rebuilds each image through ImagesBean.CREATOR.
            this.images = in.createTypedArrayList(ImagesBean.CREATOR);
        }

        /**
         * Parcelable needs this CREATOR to rebuild a post from a Parcel, for example when it
         * arrives as an Intent extra.
         */
        public static final Creator<BbsBean> CREATOR = new Creator<BbsBean>() {
            @Override
            public BbsBean createFromParcel(Parcel source) {
                return new BbsBean(source);
            }

            @Override
            public BbsBean[] newArray(int size) {
                return new BbsBean[size];
            }
        };

        /**
         * Only the nickname of the author is carried, in the JSON and in the parcel.
         */
        public static class UserBean implements Parcelable {
            private String nickname;

            public String getNickname() {
                return nickname;
            }

            @Override
            public int describeContents() {
                return 0;
            }

            @Override
            public void writeToParcel(Parcel dest, int flags) {
                dest.writeString(this.nickname);
            }

            /**
             * Reads the single string that writeToParcel wrote.
             */
            protected UserBean(Parcel in) {
                this.nickname = in.readString();
            }

            public static final Creator<UserBean> CREATOR = new Creator<UserBean>() {
                @Override
                public UserBean createFromParcel(Parcel source) {
                    return new UserBean(source);
                }

                @Override
                public UserBean[] newArray(int size) {
                    return new UserBean[size];
                }
            };
        }

        /**
         * One image of a post; each is parcelled as a single string, with no class name, inside
         * the post's typed list.
         */
        public static class ImagesBean implements Parcelable {
            private String image;

            public String getImage() {
                return image;
            }

            @Override
            public int describeContents() {
                return 0;
            }

            @Override
            public void writeToParcel(Parcel dest, int flags) {
                dest.writeString(this.image);
            }

            /**
             * Reads back the single string that writeToParcel wrote.
             */
            protected ImagesBean(Parcel in) {
                this.image = in.readString();
            }

            public static final Creator<ImagesBean> CREATOR = new Creator<ImagesBean>() {
                @Override
                public ImagesBean createFromParcel(Parcel source) {
                    return new ImagesBean(source);
                }

                @Override
                public ImagesBean[] newArray(int size) {
                    return new ImagesBean[size];
                }
            };
        }
    }
}
