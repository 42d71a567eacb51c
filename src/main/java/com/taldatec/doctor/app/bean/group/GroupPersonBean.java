package com.taldatec.doctor.app.bean.group;

import com.taldatec.doctor.app.bean.BaseBean;

import java.util.List;

/**
 * The group members; this answer reports success with code 0.
 */
public class GroupPersonBean extends BaseBean {
    private DataBean data;

    public DataBean getData() {
        return data;
    }

    public static class DataBean {
        private List<GroupPersonData> list;

        public List<GroupPersonData> getList() {
            return list;
        }
    }
}
