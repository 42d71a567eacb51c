/*
 * Gson fills these nested classes from the login JSON by the field names data, token, account, id
 * and name. MyApplication keeps the result and reads data.token for every later request.
 */
package com.taldatec.doctor.app.bean;

/**
 * The login answer: the request token and the logged-in account.
 */
public class UserInfoBean extends BaseBean {
    private DataBean data;

    public DataBean getData() {
        return data;
    }

    public static class DataBean {
        private String token;
        private AccountBean account;

        public String getToken() {
            return token;
        }

        public AccountBean getAccount() {
            return account;
        }
    }

    public static class AccountBean {
        private String id;
        private String name;

        public String getId() {
            return id;
        }

        public String getName() {
            return name;
        }
    }
}
