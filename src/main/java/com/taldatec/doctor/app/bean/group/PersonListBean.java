/*
 * Answer of the friend list request, parsed by Gson: the contacts are the PersonBean entries in
 * data.items, and code comes from BaseBean.
 */
package com.taldatec.doctor.app.bean.group;

import com.taldatec.doctor.app.bean.BaseBean;

import java.util.List;

/**
 * The friend list (contacts).
 */
public class PersonListBean extends BaseBean {
    private DataBean data;

    public DataBean getData() {
        return data;
    }

    public static class DataBean {
        private List<PersonBean> items;

        public List<PersonBean> getItems() {
            return items;
        }
    }
}
