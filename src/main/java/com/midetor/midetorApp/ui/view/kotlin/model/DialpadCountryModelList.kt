package com.midetor.midetorApp.ui.view.kotlin.model

/**
 * Model of the dialpad country list screen; it holds no data of its own.
 */
class DialpadCountryModelList
