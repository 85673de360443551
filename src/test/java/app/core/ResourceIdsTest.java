/*
 * Checks ResourceIds lookups against the app's own resources, which hold an entry named sample in
 * each of seven types, and checks what a missing name gives.
 */
package app.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class ResourceIdsTest {
    @Test
    public void eachLookupFindsItsTypeInTheAppsResources() {
        Context context = RuntimeEnvironment.getApplication();
        Resources resources = context.getResources();
        ResourceIds ids = ResourceIds.getInstance(context);
        // Each id is turned back into type, entry and package names through Resources, so a getter
        // that searched the wrong type would fail on the type check.
        int[] found = {ids.getAnimId("sample"), ids.getIdId("sample"), ids.getDrawableId("sample"), ids.getLayoutId("sample"),
                ids.getStyleId("sample"), ids.getStringId("sample"), ids.getArrayId("sample")};
        String[] types = {"anim", "id", "drawable", "layout", "style", "string", "array"};
        for (int i = 0; i < types.length; i++) {
            assertEquals(types[i], resources.getResourceTypeName(found[i]));
            assertEquals("sample", resources.getResourceEntryName(found[i]));
            assertEquals(context.getPackageName(), resources.getResourcePackageName(found[i]));
        }
    }

    @Test
    public void missingNameGivesZeroAndTwoErrorLines() {
        // AppLog.enabled is static, so it is reset in finally; the error lines are captured only
        // while it is on.
        AppLog.enabled = true;
        try {
            assertEquals(0, ResourceIds.getInstance(RuntimeEnvironment.getApplication()).getAnimId("absent"));
        } finally {
            AppLog.enabled = false;
        }
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag(ResourceIds.class.getName());
        // A miss gives 0 and two ERROR items under the class's full name, the first naming the
        // missing entry.
        assertEquals(2, logs.size());
        assertEquals(Log.ERROR, logs.get(0).type);
        assertEquals(Log.ERROR, logs.get(1).type);
        assertTrue(logs.get(0).msg.contains("absent"));
    }
}
