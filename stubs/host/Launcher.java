// Does the phone's part of starting the app under Robolectric, its host here: starts the articles
// server stand-in on stubs/host/articles, resolves the launcher activity through the package
// manager, starts it, lets its tasks finish and prints the names its list shows.
// Run: mvn -q test -Dtest=Launcher
package host;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.melbenia.melbenia.R;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class Launcher {

    @Test
    public void launch() throws Exception {
        ArticlesServer server = new ArticlesServer(new File("stubs/host/articles")).start();
        try {
            // the app's AsyncTasks run to their end as each is started
            ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
            Context context = RuntimeEnvironment.getApplication();
            Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
            Class<? extends Activity> launcherActivity =
                    Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
            Activity activity = Robolectric.buildActivity(launcherActivity, launch).setup().get();
            System.out.println(activity.getTitle() + ": " + launcherActivity.getSimpleName());
            ListView list = activity.findViewById(R.id.list);
            ListAdapter rows = list.getAdapter();
            for (int position = 0; position < rows.getCount(); position++) {
                TextView name = rows.getView(position, null, list).findViewById(R.id.recent_publications_name);
                System.out.println("  " + name.getText());
            }
        } finally {
            server.stop();
        }
    }
}
