/*
 * Launches each screen from its launcher entry and checks its title and list size, and checks that
 * Glide picked up the app's configuration.
 */
package com.mivorio.dev902825.app1033807;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void audioScreenOpensFromItsLauncherEntryWithItsControlsAndList() throws Exception {
        Activity audio = new Host().launch("Audio594060").get();
        assertEquals("Music", ((AppCompatActivity) audio).getSupportActionBar().getTitle());
        assertTrue(audio.findViewById(R.id.music_controls).isShown());
        // Four rows: the built-in list as a first start expands it.
        assertEquals(4, ((RecyclerView) audio.findViewById(R.id.recycler)).getAdapter().getItemCount());
    }

    @Test
    public void galleryOpensFromItsLauncherEntryWithItsGrid() throws Exception {
        Activity gallery = new Host().launch("Gallery217603").get();
        assertEquals("Photos", ((AppCompatActivity) gallery).getSupportActionBar().getTitle());
        assertEquals(3, ((RecyclerView) gallery.findViewById(R.id.recycler)).getAdapter().getItemCount());
    }

    @Test
    public void glideAppliesTheGlideConfigurationThatTheManifestNames() {
        Glide glide = Glide.get(new Host().app);
        // decodeFormat is read by reflection from Glide's field; PREFER_ARGB_8888 there shows the
        // configuration was applied.
        assertEquals(DecodeFormat.PREFER_ARGB_8888, ReflectionHelpers.getField(glide, "decodeFormat"));
    }
}
