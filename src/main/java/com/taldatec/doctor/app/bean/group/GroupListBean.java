/*
 * Answer of the group list request, parsed by Gson: the groups are the GroupData entries in
 * data.items, and code comes from BaseBean.
 */
package com.taldatec.doctor.app.bean.group;

import com.taldatec.doctor.app.bean.BaseBean;

import java.util.List;

public class GroupListBean extends BaseBean {
    private DataBean data;

    public DataBean getData() {
        return data;
    }

    public static class DataBean {
        private List<GroupData> items;

        public List<GroupData> getItems() {
            return items;
        }
    }
}
