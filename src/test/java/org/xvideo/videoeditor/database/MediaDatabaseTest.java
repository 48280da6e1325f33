/*
 * Tests MediaDatabase projects kept in a temporary folder. It covers clip kinds, durations and
 * timeline offsets, the current clip after direct list edits, a photo's size and EXIF rotation,
 * and timed captions with their images. It also covers a round trip through an Intent parcel and
 * the exportable check. Two tests make real media with ffmpeg, so it must be installed.
 */
package org.xvideo.videoeditor.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.os.Parcel;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MediaDatabaseTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private MediaDatabase newProject() {
		// Project and workspace folders both sit under the rule's folder, which is removed after
		// each test.
		String dir = tmp.getRoot().getPath() + "/";
		return new MediaDatabase(dir, dir + "workspace/");
	}

	@Test
	public void timelineAndCurrentClipFollowTheClipList() throws Exception {
		File video = new File(tmp.getRoot(), "clip.mp4");
		Process ffmpeg = new ProcessBuilder("ffmpeg", "-v", "error", "-f", "lavfi", "-i",
				"testsrc=size=160x120:rate=10", "-t", "2", "-pix_fmt", "yuv420p", video.getPath())
				.inheritIO().start();
		assertEquals(0, ffmpeg.waitFor());
		MediaDatabase db = newProject();
		db.addClip("/sdcard/a.jpg");
		db.addClip("/sdcard/b.PNG");
		db.addClip(video.getPath());
		// The upper-case extension of b.PNG still counts as an image.
		assertEquals(MediaLimits.IMAGE, db.getClips().get(1).mediaType);
		MediaClip clip = db.getClips().get(2);
		assertEquals(MediaLimits.VIDEO, clip.mediaType);
		// A 100 ms tolerance on the probed length of the two-second clip.
		assertEquals(2000, clip.duration, 100);
		db.getClips().get(1).duration = 3000;
		assertEquals(0, db.getClipOffset(0));
		// Worked: offset of clip 2 is a.jpg plus b.PNG; with b.PNG at 3000, an 8000 offset means
		// a.jpg starts with 5000.
		assertEquals(8000, db.getClipOffset(2));
		assertEquals(8000 + clip.duration, db.getTotalDuration());

		// a delete straight on the list renumbers the clips; past the end there is no clip
		db.getClips().remove(0);
		// After the removal the video sits at list index 1, and its index field must follow.
		db.setCurrentClipIndex(1);
		assertSame(clip, db.getCurrentClip());
		assertEquals(1, clip.index);
		db.setCurrentClipIndex(2);
		// Index 2 is now past the last clip.
		assertNull(db.getCurrentClip());
	}

	@Test
	public void aPhotoStartsWithItsSizeAndTheTurnItsExifGives() throws Exception {
		File photo = new File(tmp.getRoot(), "turned.jpg");
		Process ffmpeg = new ProcessBuilder("ffmpeg", "-v", "error", "-f", "lavfi", "-i", "testsrc=size=160x120",
				"-frames:v", "1", photo.getPath()).inheritIO().start();
		assertEquals(0, ffmpeg.waitFor());
		ExifInterface exif = new ExifInterface(photo.getPath());
		// Only the EXIF tag says rotate 90; the stored pixels stay 160x120.
		exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
		exif.saveAttributes();
		MediaDatabase db = newProject();
		db.addClip(photo.getPath());
		assertEquals(160, db.getFirstClip().getRealWidth());
		// The width stays as stored while rotation 1 records the quarter turn.
		assertEquals(1, db.getFirstClip().getRotation());
	}

	@Test
	public void captionsAreFoundByTimeAndDrawnToTheirImage() {
		MediaDatabase db = newProject();
		db.addClip("/sdcard/a.jpg");
		MediaClip clip = db.getFirstClip();
		assertNull(clip.getTextList());
		TextEntity late = clip.createText("late", 30, 3, 360, 300, 0, 720, 405, 720, 600, 1280, 720, 4000, 6000);
		TextEntity early = clip.createText("early", 30, 0, 360, 300, 0, 720, 405, 720, 600, 1280, 720, 1000, 2000);
		// late was created first, yet early comes first, so texts are kept ordered by start time.
		assertSame(early, clip.getTexts().get(0));
		assertSame(late, clip.getTextByTime(5000));
		// 3000 falls in the gap between early's end at 2000 and late's start at 4000.
		assertNull(clip.getTextByTime(3000));
		assertSame(early, clip.findTextByStartTime(1000));
		// the exporter opens each caption's image
		assertEquals(late.text_width, BitmapFactory.decodeFile(late.png_path).getWidth());
		// Each caption gets its own image file.
		assertNotEquals(early.png_path, late.png_path);

		early.start_time = 7000;
		early.end_time = 8000;
		// After its times move past late's, updateText reorders the list, putting early second.
		clip.updateText(early);
		assertSame(early, clip.getTexts().get(1));
		assertSame(early, clip.getTextByTime(7500));
	}

	@Test
	public void projectSurvivesAnIntentRoundTrip() {
		MediaDatabase db = newProject();
		db.addClip("/sdcard/a.jpg");
		db.addClip("/sdcard/b.mp4");
		db.getFirstClip().createText("hi", 30, 0, 360, 300, 0, 720, 405, 720, 600, 1280, 720, 0, 1000);
		db.addSoundEntity("/sdcard/song.mp3", 1000, 9000, 60000);
		db.f_music = 0.7f;

		Parcel parcel = Parcel.obtain();
		new Intent().putExtra("serializableImgData", db).writeToParcel(parcel, 0);
		// The position is reset so the Intent is read from the start of what was written, a full
		// serialize and deserialize.
		parcel.setDataPosition(0);
		MediaDatabase copy = (MediaDatabase) Intent.CREATOR.createFromParcel(parcel)
				.getSerializableExtra("serializableImgData");
		parcel.recycle();

		assertEquals(2, copy.getClipList().size());
		// After deserializing, both getters still hand back the same list object.
		assertSame(copy.getClipList(), copy.getClips());
		assertEquals("hi", copy.getFirstClip().getTexts().get(0).title);
		assertEquals(9000, copy.getSoundEntity().end_time);
		assertEquals(0.7f, copy.f_music, 0f);
	}

	@Test
	public void onlyAProjectWithClipsIsExportable() {
		MediaDatabase db = newProject();
		// An empty project gives -1; once it has a clip, any other value.
		assertEquals(-1, db.checkExportable());
		db.addClip("/sdcard/a.jpg");
		assertNotEquals(-1, db.checkExportable());
	}
}
