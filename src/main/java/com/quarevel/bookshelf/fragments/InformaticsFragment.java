/*
 * Informatics page fragment: newInstance accepts only informatics page elements, and getLayoutInfo
 * gives the base class the layout, spinner and email field ids it needs.
 */
package com.quarevel.bookshelf.fragments;

import com.quarevel.bookshelf.R;
import com.si.dreamland.dataobjects.pageelements.PageElementBase;
import com.si.dreamland.dataobjects.pageelements.PageElementInformatics;
import com.si.dreamland.fragments.exercise.InformaticsFragmentBase;

public class InformaticsFragment extends InformaticsFragmentBase {

    public static InformaticsFragment newInstance(PageElementBase data){
        // Any other element type returns null, and so does a null element because instanceof is
        // false for it, so callers must handle a missing fragment.
        if(!(data instanceof PageElementInformatics))
            return null;
        InformaticsFragment fragment = new InformaticsFragment();
        fragment.setData((PageElementInformatics) data);
        return fragment;
    }

    @Override
    protected InformaticsUIIds getLayoutInfo() {
        // A new ids object is built on every call. It holds the fragment and spinner item and hint
        // layouts, plus the email, send, text and tablet background ids.
        InformaticsUIIds ids = new InformaticsUIIds();
        ids.layout = R.layout.fragment_information ;
        ids.spinnerItemLayout = R.layout.simple_spinner_item ;
        ids.spinnerItemHintLayout = R.layout.simple_spinner_item_hint ;
        ids.editEmail = R.id.edt_email ;
        ids.spinnerEmailsList = R.id.spinner_email_list ;
        ids.btnSend = R.id.send_email ;
        ids.txtDescription = R.id.txt_inform_description ;
        ids.txtName = R.id.txt_inform_name ;
        ids.txtEmailCaveat = R.id.txt_email_caveat ;
        ids.tabletBgId = R.drawable.balloons_bg_tablet ;

        return ids;
    }

}
