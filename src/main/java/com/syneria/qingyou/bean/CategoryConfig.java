package com.syneria.qingyou.bean;

import java.util.List;

/**
 * The category lists of category.php (and of the asset category_config.json): shop categories,
 * forum boards, news channels and video channels.
 */
public class CategoryConfig {
    private List<Categories1Bean> categories_1;
    private List<Categories2Bean> categories_2;
    private List<Categories3Bean> categories_3;
    private List<Categories4Bean> categories_4;

    public List<Categories1Bean> getCategories_1() {
        return categories_1;
    }

    public List<Categories2Bean> getCategories_2() {
        return categories_2;
    }

    public List<Categories3Bean> getCategories_3() {
        return categories_3;
    }

    public List<Categories4Bean> getCategories_4() {
        return categories_4;
    }

    /**
     * A news or video channel, and the base of the categories that have more.
     */
    public static class Categories4Bean {
        private String pinyin;
        private String title;
        private String title_ko;

        public String getPinyin() {
            return pinyin;
        }

        public String getTitle() {
            return title;
        }

        public String getTitle_ko() {
            return title_ko;
        }
    }

    public static class Categories3Bean extends Categories4Bean {
    }

    /**
     * A forum board, with its sub-boards.
     */
    public static class Categories2Bean extends Categories4Bean {
        private String image_url;
        private List<SubcategoriesBean> subcategories;

        public String getImage_url() {
            return image_url;
        }

        public List<SubcategoriesBean> getSubcategories() {
            return subcategories;
        }

        public static class SubcategoriesBean extends Categories4Bean {
        }
    }

    /**
     * A shop category, with its sub-categories.
     */
    public static class Categories1Bean extends Categories2Bean {
    }
}
