/*
 * Drives the app from SplashActivity through AppTestBase's helpers, once without a session and
 * once after logging in, and waits on the screens the app reaches. For the logged-in case it digs
 * the list out of the home container's child fragments and then watches the first row's poster
 * change from its placeholder. Server setup is relaxed so that a server already bound to the port
 * is used instead of failing.
 */
package com.mitevel.intensify;

import android.app.Activity;
import android.app.Fragment;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.mitevel.intensify.activity.login.LoginActivity;
import com.mitevel.intensify.activity.main.MainActivity;
import com.mitevel.intensify.fragments.home.HomeFragmentContainer;
import com.mitevel.intensify.fragments.repertoire.RepertoireFragment;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.IOException;
import java.net.BindException;

import server.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The app's start (README "Start"): SplashActivity reaches the login screen for a new user and,
 * after a login, the home screen with the films now showing. Each test prints the screen it
 * reached and draws it to target/screen-*.png. It uses the server already running on the port
 * (README) when there is one.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStartTest extends AppTestBase {

    /**
     * A BindException means the port is taken; returning null makes the test talk to whatever
     * listens there, and stopServer then skips the stop.
     */
    @Override
    protected StandInServer startServer() throws IOException {
        try {
            return super.startServer();
        } catch (BindException running) {
            System.out.println("Using the server already running on port " + StandInServer.PORT);
            return null;
        }
    }

    @Test
    public void aNewUserReachesTheLoginScreen() throws IOException {
        Activity reached = startApp();

        // startApp returns the activity that Splash launched, so without a session that must be
        // the login screen.
        assertEquals(LoginActivity.class, reached.getClass());
        assertTrue(reached.findViewById(R.id.btnIntensifyLogin).isShown());
        picture(reached, "login");
    }

    @Test
    public void aLoggedInUserReachesHomeWithTheFilmsNowShowing() throws IOException {
        MainActivity main = logIn();

        Fragment home = shown(main);
        assertEquals(HomeFragmentContainer.class, home.getClass());
        // One-element array so the lambda can hand the found list back.
        RecyclerView[] list = new RecyclerView[1];
        waitFor("the now-showing list", () -> {
            for (Fragment page : home.getChildFragmentManager().getFragments()) {
                if (page.getClass() == RepertoireFragment.class && page.getView() != null) {
                    list[0] = page.getView().findViewById(R.id.repertoire_list);
                }
            }
            // Rescanned after every looper idle, because the page, its view and the list's items
            // may appear only after the server answers.
            return list[0] != null && list[0].getAdapter().getItemCount() > 0;
        });
        // Glide puts the poster in place of the placeholder from its own threads (at once when cached).
        ImageView poster = list[0].getChildAt(0).findViewById(R.id.imgPoster);
        // Drawables loaded from one resource share a ConstantState, so a poster still on the
        // placeholder has the same state, and any other state means a real image was set.
        Drawable.ConstantState placeholder = main.getDrawable(R.drawable.placeholder_horizontal).getConstantState();
        waitFor("the first poster", () -> poster.getDrawable() != null && poster.getDrawable().getConstantState() != placeholder);
        picture(main, "main");
    }

    /** Prints the screen reached and draws its window to target/screen-NAME.png. */
    private static void picture(Activity activity, String name) throws IOException {
        Fragment fragment = shown(activity);
        System.out.println("Reached " + activity.getClass().getSimpleName()
                + (fragment != null ? " / " + fragment.getClass().getSimpleName() : "") + ": target/screen-" + name + ".png");
        View decor = activity.getWindow().getDecorView();
        // Width and height come from the decor view, so the window must already be laid out.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // The target directory must exist, or FileOutputStream throws; the stream is closed after
        // compress.
        try (FileOutputStream out = new FileOutputStream("target/screen-" + name + ".png")) {
            // PNG is lossless, so a quality of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
