/*
 * Plain holder for one queried product's details, copied from a SkuDetails and written field by
 * field into the skuItems JSON for Unity.
 */
package com.zalrovan.googleplay;

public class SkuItem {
        /**
     * 产品ID
     */
    public String productId;

    /**
     * 产品标题
     */
    public String title;

    /**
     * 描述
     */
    public String desc;

    /**
     * 金额
     */
    public String price;

    /**
     * 显示金额
     */
    public String formatPrice;

    /**
     * 货币代码
     */
    public String priceCurrencyCode;

    /**
     * 类型
     */
    public String skuType;
}
