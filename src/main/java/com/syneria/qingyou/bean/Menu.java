/*
 * Models a shop's menu as a list of sections, each with an id, a title and a list of dishes. All
 * three levels implement Parcelable, so the whole menu flattens into one Android Parcel: the menu
 * writes its sections as a typed list, each section writes its own fields and then its dishes as a
 * typed list, and reading walks the same nesting in the same order. Only the dish type can also be
 * created empty and have its id and price set.
 */
package com.syneria.qingyou.bean;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

/**
 * The menu of a shop, as menus.php answers it.
 */
public class Menu implements Parcelable {
    private List<MenusBean> menus;

    public List<MenusBean> getMenus() {
        return menus;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // writeTypedList writes the section count and then each section without its class name; a
        // null list is written as size -1.
        dest.writeTypedList(this.menus);
    }

    protected Menu(Parcel in) {
        // Reads with MenusBean.CREATOR what writeTypedList wrote; a list written as null comes
        // back null rather than empty.
        this.menus = in.createTypedArrayList(MenusBean.CREATOR);
    }

    public static final Creator<Menu> CREATOR = new Creator<Menu>() {
        @Override
        public Menu createFromParcel(Parcel source) {
            return new Menu(source);
        }

        @Override
        public Menu[] newArray(int size) {
            return new Menu[size];
        }
    };

    public static class MenusBean implements Parcelable {
        private String menu_id;
        private String title;
        private List<FoodsBean> foods;

        public String getMenu_id() {
            return menu_id;
        }

        public String getTitle() {
            return title;
        }

        public List<FoodsBean> getFoods() {
            return foods;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(this.menu_id);
            dest.writeString(this.title);
            // Dishes come after the section's id and title, so the constructor reads both strings
            // first.
            dest.writeTypedList(this.foods);
        }

        protected MenusBean(Parcel in) {
            this.menu_id = in.readString();
            this.title = in.readString();
            this.foods = in.createTypedArrayList(FoodsBean.CREATOR);
        }

        public static final Creator<MenusBean> CREATOR = new Creator<MenusBean>() {
            @Override
            public MenusBean createFromParcel(Parcel source) {
                return new MenusBean(source);
            }

            @Override
            public MenusBean[] newArray(int size) {
                return new MenusBean[size];
            }
        };

        /**
         * A dish; its public no-argument constructor is the only way here to create one outside a
         * parcel, and then only food_id and price can be set, leaving title and the image
         * addresses null.
         */
        public static class FoodsBean implements Parcelable {
            private String food_id;
            private String title;
            /**
             * 0 for an item that is only shown; -1 marks a category header in the sort list.
             */
            private double price;
            private String image_url;
            private String image_url_zoom;

            public FoodsBean() {
            }

            public String getFood_id() {
                return food_id;
            }

            public void setFood_id(String food_id) {
                this.food_id = food_id;
            }

            public String getTitle() {
                return title;
            }

            public double getPrice() {
                return price;
            }

            public void setPrice(double price) {
                this.price = price;
            }

            public String getImage_url() {
                return image_url;
            }

            public String getImage_url_zoom() {
                return image_url_zoom;
            }

            @Override
            public int describeContents() {
                return 0;
            }

            @Override
            public void writeToParcel(Parcel dest, int flags) {
                dest.writeString(this.food_id);
                dest.writeString(this.title);
                // A double keeps prices such as 12.5 and the 0 and -1 markers exactly through the
                // parcel.
                dest.writeDouble(this.price);
                dest.writeString(this.image_url);
                dest.writeString(this.image_url_zoom);
            }

            /**
             * Reads the five fields in the order writeToParcel wrote them; a change on one side
             * alone shifts every later read.
             */
            protected FoodsBean(Parcel in) {
                this.food_id = in.readString();
                this.title = in.readString();
                this.price = in.readDouble();
                this.image_url = in.readString();
                this.image_url_zoom = in.readString();
            }

            public static final Creator<FoodsBean> CREATOR = new Creator<FoodsBean>() {
                @Override
                public FoodsBean createFromParcel(Parcel source) {
                    return new FoodsBean(source);
                }

                @Override
                public FoodsBean[] newArray(int size) {
                    return new FoodsBean[size];
                }
            };
        }
    }
}
