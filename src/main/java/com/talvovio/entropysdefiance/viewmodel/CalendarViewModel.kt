package com.talvovio.entropysdefiance.viewmodel

    /**
     * Constant tag identifying this view model's messages.
     */
    private const val TAG = "CalendarViewModel"
