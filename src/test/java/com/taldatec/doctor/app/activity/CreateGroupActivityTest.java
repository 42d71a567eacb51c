package com.taldatec.doctor.app.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.taldatec.doctor.app.FakeRest;
import com.taldatec.doctor.app.R;
import com.taldatec.doctor.app.TestHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

@RunWith(TestHost.Runner.class)
public class CreateGroupActivityTest {

    @Test
    public void aNamedGroupOfCheckedContactsIsCreated() throws Exception {
        FakeRest.signIn();
        try (FakeRest rest = new FakeRest()
                .answer("/vcs/friend/list", "{\"code\":200,\"data\":{\"items\":["
                        + "{\"id\":\"u2\",\"username\":\"Bob\",\"avatar\":\"\",\"letter\":\"B\"},"
                        + "{\"id\":\"u3\",\"username\":\"Carol\",\"avatar\":\"\",\"letter\":\"C\"},"
                        + "{\"id\":\"u4\",\"username\":\"Cory\",\"avatar\":\"\",\"letter\":\"C\"}]}}")
                .answer("/vcs/group/create", "{\"code\":200}")) {
            CreateGroupActivity activity = Robolectric.buildActivity(CreateGroupActivity.class).setup().get();
            ListView contacts = activity.findViewById(R.id.create_group_contacts);
            TestHost.await("the answer", () -> contacts.getAdapter().getCount() == 3);
            shadowOf(contacts).populateItems();

            ((EditText) activity.findViewById(R.id.create_group_name)).setText("Ward 3");
            activity.findViewById(R.id.create_group_btn).performClick();
            assertEquals("请输入群名称并选择群成员", ShadowToast.getTextOfLatestToast());
            assertFalse(activity.isFinishing());

            contacts.performItemClick(contacts.getChildAt(0), 0, 0);
            contacts.performItemClick(contacts.getChildAt(1), 1, 1);
            contacts.performItemClick(contacts.getChildAt(2), 2, 2);
            contacts.performItemClick(contacts.getChildAt(0), 0, 0);
            activity.findViewById(R.id.create_group_btn).performClick();
            Map<String, String> form = rest.form("/vcs/group/create");
            assertEquals("Ward 3", form.get("name"));
            assertEquals("u3,u4", form.get("members"));
            assertEquals("t1", form.get("token"));
            TestHost.await("the screen to close", activity::isFinishing);
        }
    }

    @Test
    public void eachLetterHeadsItsFirstContactWhateverItsCase() throws Exception {
        FakeRest.signIn();
        try (FakeRest rest = new FakeRest().answer("/vcs/friend/list", "{\"code\":200,\"data\":{\"items\":["
                + "{\"id\":\"u2\",\"username\":\"bob\",\"avatar\":\"\",\"letter\":\"b\"},"
                + "{\"id\":\"u3\",\"username\":\"Carol\",\"avatar\":\"\",\"letter\":\"C\"},"
                + "{\"id\":\"u4\",\"username\":\"Cory\",\"avatar\":\"\",\"letter\":\"C\"}]}}")) {
            CreateGroupActivity activity = Robolectric.buildActivity(CreateGroupActivity.class).setup().get();
            ListView contacts = activity.findViewById(R.id.create_group_contacts);
            TestHost.await("the answer", () -> contacts.getAdapter().getCount() == 3);
            shadowOf(contacts).populateItems();
            TextView b = contacts.getChildAt(0).findViewById(R.id.lv_item_tag);
            assertEquals(View.VISIBLE, b.getVisibility());
            assertEquals("b", b.getText().toString());
            assertEquals(View.VISIBLE, contacts.getChildAt(1).findViewById(R.id.lv_item_tag).getVisibility());
            assertEquals(View.GONE, contacts.getChildAt(2).findViewById(R.id.lv_item_tag).getVisibility());
        }
    }
}
