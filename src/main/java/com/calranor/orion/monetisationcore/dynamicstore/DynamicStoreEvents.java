package com.calranor.orion.monetisationcore.dynamicstore;

import java.util.List;

public interface DynamicStoreEvents {

    /**
     * On success HoustonDynamicStore passes 0 and an empty message here, and productIds keeps the same order
     * as jsonProducts. On failure it passes 6, the exception's message, "" and no ids.
     */
    void OnProductDynamicStoreListener(final int errorCode, final String errorMessage,
                                       final String jsonProducts, final List<String> productIds);

}
