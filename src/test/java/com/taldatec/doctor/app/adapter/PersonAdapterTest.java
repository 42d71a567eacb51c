/*
 * Checks that PersonAdapter shows a row's letter header only on the first row of each letter
 * group. The rows are built from JSON with Gson and rendered with Robolectric's application
 * context.
 */
package com.taldatec.doctor.app.adapter;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.taldatec.doctor.app.R;
import com.taldatec.doctor.app.TestHost;
import com.taldatec.doctor.app.bean.group.PersonBean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

@RunWith(TestHost.Runner.class)
public class PersonAdapterTest {

    @Test
    public void eachLetterHeadsItsFirstContactWhateverItsCase() {
        // Each row already carries its letter: a lower-case "b", then two rows with "C". The test
        // therefore exercises the adapter's header rule, not how a letter would be derived from a
        // name.
        PersonBean[] people = new Gson().fromJson("[{\"id\":\"u2\",\"username\":\"bob\",\"letter\":\"b\"},"
                + "{\"id\":\"u3\",\"username\":\"Carol\",\"letter\":\"C\"},"
                + "{\"id\":\"u4\",\"username\":\"Cory\",\"letter\":\"C\"}]", PersonBean[].class);
        PersonAdapter adapter = new PersonAdapter(RuntimeEnvironment.getApplication(), Arrays.asList(people));
        FrameLayout parent = new FrameLayout(RuntimeEnvironment.getApplication());
        // Passing null as the convertView inflates each row fresh, so no recycled view's
        // visibility can leak into another row.
        TextView b = adapter.getView(0, null, parent).findViewById(R.id.lv_item_tag);
        assertEquals(View.VISIBLE, b.getVisibility());
        assertEquals("b", b.getText().toString());
        assertEquals(View.VISIBLE, adapter.getView(1, null, parent).findViewById(R.id.lv_item_tag).getVisibility());
        // Row 2 has the same letter "C" as row 1 before it, so its header is hidden. Row 1 is the
        // first "C", so its header shows.
        assertEquals(View.GONE, adapter.getView(2, null, parent).findViewById(R.id.lv_item_tag).getVisibility());
    }
}
