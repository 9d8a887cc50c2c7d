/*
 * Stand-in for the part of Android's task handling that Robolectric leaves out: Up navigation
 * (Activity.navigateUpTo, which NavUtils calls). Android closes the screen and brings the parent
 * back to the top of the task; here the parent shows as the next started activity. A test turns it
 * on with @Config(shadows = SombraAtividade.class).
 */
package campushost;

import android.app.Activity;
import android.content.Intent;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

@Implements(Activity.class)
public class SombraAtividade extends ShadowActivity {

    @Implementation
    protected boolean navigateUpTo(Intent upIntent) {
        realActivity.startActivity(new Intent(upIntent).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
        realActivity.finish();
        return true;
    }
}
