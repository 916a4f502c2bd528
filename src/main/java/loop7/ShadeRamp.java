/*
 * Fills 256 entries with a straight-line blend from dark to light. Each channel starts at dark's
 * value and adds (light - dark)/255 per entry, so red goes 0, 1, 2 … when dark is 0 and light is
 * 0xff0000.
 */
package loop7;

public class ShadeRamp {
	public int[] ramp = new int[256];

	public ShadeRamp(int dark, int light) {
		// The difference may be negative and >> keeps the sign, so a fall of 0x10000 gives -1.
		float dred = (((light & 0xff0000) - (dark & 0xff0000)) >> 16) / 255f;
		float dgreen = (((light & 0xff00) - (dark & 0xff00)) >> 8) / 255f;
		float dblue = ((light & 0xff) - (dark & 0xff)) / 255f;
		float red = (dark & 0xff0000) >> 16;
		float green = (dark & 0xff00) >> 8;
		float blue = dark & 0xff;
		for (int i = 0; i < 256; i++) {
			ramp[i] = ((int) red << 16) + ((int) green << 8) + (int) blue;
			red += dred;
			green += dgreen;
			blue += dblue;
		}
	}
}
