/*
 * Holds the string keys, HTTP method names and query separators used to build API requests and
 * read their replies. Each entry is a read-only String property, so request code passes these
 * names instead of typing literals. Several names share the same key text, so two properties can
 * point at one field.
 */
package com.midetor.midetorApp.ui.view.kotlin.model

/**
 * Every value is an instance property, not a companion constant, so a caller has to create an
 * APIReqParam before reading any key.
 */
class APIReqParam {

    @JvmField val SUCCESS: String = "success"
    val MESSAGE: String = "message"
    val PAGE: String = "page"
    val REQUEST: String = "request"
    @JvmField val GET: String = "GET"
    val POST: String = "POST"
    /**
     * AMPERSAND and EQUALS are the query-string separators: EQUALS joins a key to its value and
     * AMPERSAND joins the pairs, giving for example id=5&token=abc.
     */
    val AMPERSAND: String = "&"
    val EQUALS: String = "="
    @JvmField val OBJECT: String = "object"
    @JvmField val OBJECT_PARAMS: String = "object_params"
    @JvmField val OBJECT_LIMIT_PARAMS: String = "object_limit_params"
    @JvmField val OBJECT_ORDERBY_PARAMS: String = "object_orderby_params"
    @JvmField val object_where_params: String = "object_where_params"

    //    API Request

    @JvmField val ACCOUNT_ID: String = "account_id"
    @JvmField val ACCOUNTID: String = "accountid"

    /**
     * ID and DIDID both hold "id", and NUMBER, ADID_NUMBER and COUPON all hold "number", so
     * picking one over another changes only the name used in code.
     */
    @JvmField val ID: String = "id"
    @JvmField val TOKEN: String = "token"
    @JvmField val ACTION: String = "action"

    @JvmField val COIN_Value: String = "coins"
    @JvmField val Category: String = "category"

    //common
    @JvmField val STATUS: String = "status"
    @JvmField val ERROR: String = "error"
    val RESPONSE: String = "response"
    @JvmField val RESPONSECODE: String = "response_code"

    val FIRSTNAME: String = "first_name"
    val LASTNAME: String = "last_name"
    val NUMBER: String = "number"
    val OTP_NUMBER: String = "otp_number"
    val COMPANY_NAME: String = "company_name"
    val EMAIL: String = "email"
    val CURRENCY_CODE: String = "currency_code"
    val DISPLAY_BALANCE: String = "display_balance"
    @JvmField val DEVICE_ID: String = "device_id"
    @JvmField val MobileType: String = "mobile_type"
    /**
     * ANDROID is capitalised, unlike the lowercase keys around it, so any equality check against
     * it is case-sensitive.
     */
    @JvmField val ANDROID: String = "Android"

    val DIR_PARAMS: String = "dir_params"
    val PASSWORD: String = "password"
    @JvmField val VERIFICATION_CODE: String = "verification_code"
    val CouponNumber: String = "coupon_number"
    val OBJECT_UPDATE_PARAMS: String = "object_update_params"
    val OLD_PASSWORD: String = "old_password"

    /**
     * VBALANCE and BALANCE differ only by case ("Balance" against "balance"), so a map or JSON
     * lookup treats them as two distinct keys.
     */
    val VBALANCE: String = "Balance"
    val BALANCE: String = "balance"
    val CURRENCY: String = "Currency"

    @JvmField val USERNAME: String = "username"
    @JvmField val CUSTOM_TXN_ID: String = "custom_txn_id"
    @JvmField val TXN_ID: String = "txn_id"
    /**
     * Amount here and AMOUNT further down hold the same text "amount".
     */
    @JvmField val Amount: String = "amount"
    @JvmField val Product_Name: String = "product_name"
    @JvmField val Platform: String = "platform"

    @JvmField val Create_Time: String = "create_time"
    @JvmField val SOURCE_ID_FOR_STRIP: String = "source"
    @JvmField val STRIP_DESCRIPTION: String = "description"

    @JvmField val PAYPAL_CLIENTID: String = "paypal_clientid"
    @JvmField val PAYPAL_SECRET_KEY: String = "paypal_secret_key"
    @JvmField val PAYPAL_TAX: String = "paypal_tax"
    @JvmField val PAYPAL_STATUS: String = "paypal_status"
    @JvmField val PAYMENT_STATUS: String = "payment_status"
    @JvmField val PAYPAL_BASE_CURRENCY: String = "base_currency"
    @JvmField val PAYPAL_RECHARGE_AMOUNTS: String = "recharge_amounts"
    @JvmField val PAYPAL_CONTACT_US: String = "contact_us"
    @JvmField val PAYPAL_ABOUT_US: String = "about_us"

    @JvmField val COUNTRY_ID: String = "country_id"

    @JvmField val CURRENCY_ID: String = "currency_id"

    @JvmField val ADID_NUMBER: String = "number"
    @JvmField val CONNECT_COST: String = "connectcost"
    @JvmField val MONTHLY_COST: String = "monthlycost"
    @JvmField val COST: String = "cost"
    @JvmField val SETUP: String = "setup"
    @JvmField val DIDID: String = "id"
    @JvmField val EXTENSIONS: String = "extensions"
    @JvmField val CallType: String = "call_type"
    @JvmField val FLAG_PLAN: String = "plan_flag"
    @JvmField val PACKAGE_ID_2: String = "package_id"

    /**
     * The call-rate property names differ from their key texts. For example, CALL_RATE_COUNTRY
     * reads the field "comment" and CALL_RATE_IMG reads "flag".
     */
    @JvmField val CALL_RATE_COUNTRY: String = "comment"
    @JvmField val CALL_RATE_COST: String = "cost"
    /**
     * CALL_RATE_CURRENCY_1 and CALL_RATE_CURRENCY_2 both hold "currency", so both return the same
     * value from one record.
     */
    @JvmField val CALL_RATE_CURRENCY_1: String = "currency"
    @JvmField val CALL_RATE_CONNECT_COST: String = "connectcost"
    @JvmField val CALL_RATE_CURRENCY_2: String = "currency"
    @JvmField val CALL_RATE_IMG: String = "flag"
    /**
     * "Fixed" is capitalised, so matching it against a received value is case-sensitive.
     */
    @JvmField val CALL_RATE_FIXED: String = "Fixed"

    @JvmField val PLAN_ID: String = "plan_id"
    @JvmField val PLAN_NAME: String = "plan_name"
    @JvmField val PLAN_COUNTRY_CODE: String = "country_code"
    @JvmField val PLAN_TYPE: String = "plan_type"
    @JvmField val PLAN_PRICE: String = "plan_price"
    @JvmField val COUPON_ID: String = "coupon_id"
    @JvmField val PLAN_DESCRIPTION: String = "plan_description"
    @JvmField val PLAN_RELEASE: String = "plan_release"
    @JvmField val PLAN_PATH: String = "image_path"

    @JvmField val CREATION_DATE: String = "creation_date"
    @JvmField val LAST_MODIFIED: String = "last_modified_date"


    @JvmField val PURCHASE: String = "purchase"
    @JvmField val AMOUNT: String = "amount"
    @JvmField val AMOUNT_WITH_TAX: String = "amount_with_tax"
    @JvmField val BILLING_CYCLE: String = "billing_cycle"
    @JvmField val TAX_STR: String = "tax_str"
    @JvmField val OFFER_SECONDS: String = "included_seconds"
    @JvmField val USED_SECONRS: String = "used_seconds"
    @JvmField val EXPIERY_DATE: String = "expiry_date"
    @JvmField val FLAG_TYPE: String = "flag_type"
    @JvmField val PLAN_RELEASE_FLAG: String = "plan_release_flag"
    @JvmField val PLAN_REFILL_COUPON_ID: String = "refill_coupon_id"


    @JvmField val COUPON: String = "number"
    @JvmField val REFILL_COUPON: String = "refill_coupon"

    @JvmField val STRIPE_PUBLIC_KEY: String = "stripe_public_key"
    @JvmField val STRIPE_TAX: String = "stripe_public_key"
    @JvmField val STRIPE_PERCENTAGE_CHARGE: String = "percentage_charges"
    /**
     * This holds the same text "recharge_amounts" as PAYPAL_RECHARGE_AMOUNTS, so both read one
     * field.
     */
    @JvmField val STRIPE_RECHARGE_AMOUNT: String = "recharge_amounts"
}
