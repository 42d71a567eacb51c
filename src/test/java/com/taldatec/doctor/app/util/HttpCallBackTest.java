/*
 * Drives HttpCallBack through an anonymous subclass typed to GroupListBean that records each hook
 * call in order. It checks that a JSON body reaches onSucceed already parsed, and that each
 * outcome ends in a single onComplete call.
 */
package com.taldatec.doctor.app.util;

import static org.junit.Assert.assertEquals;

import com.taldatec.doctor.app.TestHost;
import com.taldatec.doctor.app.bean.group.GroupListBean;

import org.junit.Test;
import org.junit.runner.RunWith;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

@RunWith(TestHost.Runner.class)
public class HttpCallBackTest {

    /**
     * JUnit creates a new test instance for each test method, so this list starts empty in each
     * test.
     */
    private final List<String> calls = new ArrayList<>();

    private final HttpCallBack<GroupListBean> callBack = new HttpCallBack<GroupListBean>() {
        @Override
        public void onSucceed(GroupListBean data) {
            calls.add("succeed " + data.getCode() + " " + data.getData().getItems().get(0).getName());
        }

        @Override
        protected void onComplete(boolean success) {
            calls.add("complete " + success);
        }
    };

    @Test
    public void aBodyIsParsedIntoTheTypeArgument() {
        callBack.onSuccess("{\"code\":200,\"data\":{\"items\":[{\"id\":\"g1\",\"name\":\"Ward 3\",\"account_id\":\"u1\"}]}}");
        // The record shows onSucceed running before onComplete(true).
        assertEquals(List.of("succeed 200 Ward 3", "complete true"), calls);
    }

    @Test
    public void aBodyThatIsNoBeanOrAFailedRequestOnlyCompletesUnsuccessfully() {
        callBack.onSuccess("<html>busy</html>");
        callBack.onSuccess("");
        callBack.onFailed(new IOException("refused"));
        // An HTML body, an empty body and an IOException never reach onSucceed. Each gives exactly
        // one "complete false".
        assertEquals(List.of("complete false", "complete false", "complete false"), calls);
    }
}
