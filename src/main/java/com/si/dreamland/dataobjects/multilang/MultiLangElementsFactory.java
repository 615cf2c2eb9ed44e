/*
 * Subclass of ElementsFactory whose one override passes its arguments straight to the parent, so
 * element creation is the same as in the parent.
 */
package com.si.dreamland.dataobjects.multilang;

import com.si.dreamland.database.PageElementsService;
import com.si.dreamland.dataobjects.pageelements.ElementsFactory;
import com.si.dreamland.dataobjects.pageelements.PageElementBase;

public class MultiLangElementsFactory extends ElementsFactory {
    @Override
    public PageElementBase createElementByType(int elementType, PageElementsService elementsService) {
        return super.createElementByType(elementType, elementsService);
    }
}
