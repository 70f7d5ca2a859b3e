/*
 * Draws a round connection-status badge with the elapsed time under it. The layers are a dark
 * disc, a radial glow, three rotated crescents, an outline ring, a shield icon and the time text.
 * All drawing uses a fixed coordinate space centred on the view and scaled to fit. update() stores
 * the latest time and connected flag and triggers a redraw only when one of them changes. It also
 * mirrors the status text into the content description for accessibility services.
 */
package cc.evvator.vpn;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.graphics.Typeface;
import android.view.View;

final class TunnelRing extends View {
	private static final Typeface BOLD = Typeface.create("sans-serif-medium", Typeface.BOLD);
	private static final int LIGHT = 0xfff0fff6;

	private final Paint brush = new Paint(Paint.ANTI_ALIAS_FLAG);

	private String time = "00:00";
	private boolean connected;

	TunnelRing(Context context) {
		super(context);
		setFocusable(true);
	}

	/**
	 * Callers can invoke this often, since invalidate() runs only when the time or the flag really
	 * changes. A null content description is compared as an empty string. status itself must not
	 * be null, because contentEquals is called on it.
	 */
	void update(String now, boolean active, String status) {
		if (!time.equals(now) || connected != active) {
			time = now;
			connected = active;
			invalidate();
		}
		if (!status.contentEquals(getContentDescription() == null ? "" : getContentDescription())) {
			setContentDescription(status);
		}
	}

	@Override
	protected void onMeasure(int width, int height) {
		int widthSize = MeasureSpec.getSize(width);
		// Height is the full width capped at 314 dp, and the measure-spec mode is ignored.
		// Example: width 1080 px at density 2.625 gives min(1080, 824) = 824 px.
		int heightSize = Math.min(widthSize, Math.round(getResources().getDisplayMetrics().density * 314));
		setMeasuredDimension(widthSize, heightSize);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float centerX = getWidth() / 2F;
		float centerY = getHeight() / 2F;
		// Shapes are authored for a half-extent of 155 units, so the largest circle (radius 151)
		// fits inside the shorter half-side. Example: a 400×300 view gives 150/155 ≈ 0.97.
		float scale = Math.min(centerX, centerY) / 155F;
		// Before layout the size is zero, so scale is 0 and nothing is drawn.
		if (scale <= 0F) {
			return;
		}
		canvas.save();
		canvas.translate(centerX, centerY);
		canvas.scale(scale, scale);

		paintFill(0xff061b11);
		canvas.drawCircle(0f, 0f, 112f, brush);
		// The gradient is transparent at its centre, so the dark disc still shows through and the
		// glow appears as a band near radius 0.77×151.
		brush.setShader(new RadialGradient(0f, 0f, 151f, new int[]{
				0x0029ff82, 0x0717c963, 0x8029dd72, 0x0029dd72
		}, new float[]{0f, 0.52f, 0.77f, 1f}, Shader.TileMode.CLAMP));
		canvas.drawCircle(0f, 0f, 151f, brush);
		brush.setShader(null);

		for (int i = 0; i < 3; i++) {
			canvas.save();
			canvas.rotate(i * 120f - 18f);
			Path petal = new Path();
			// Under even-odd filling only the area covered by exactly one oval is painted. Because
			// the inner oval is off-centre, each ring becomes a crescent of uneven thickness.
			// Rotating by 120° steps from -18° repeats it three times.
			petal.setFillType(Path.FillType.EVEN_ODD);
			petal.addOval(-116f, -116f, 116f, 116f, Path.Direction.CW);
			petal.addOval(-93f, -106f, 101f, 100f, Path.Direction.CW);
			brush.setShader(new SweepGradient(0f, 0f, new int[]{
					0x00074224, 0x3815593b, connected ? 0xff70ffae : 0xbc45b77b,
					0xca14fa77, 0x1b1b8c56, 0x00074224
			}, new float[]{0f, 0.18f, 0.36f, 0.52f, 0.78f, 1f}));
			canvas.drawPath(petal, brush);
			canvas.restore();
		}
		brush.setShader(null);

		// The shared Paint keeps its style, colour, shader and stroke between sections and frames,
		// so each section sets everything it relies on.
		brush.setStyle(Paint.Style.STROKE);
		brush.setStrokeWidth(connected ? 5.2f : 1.05f);
		brush.setColor(connected ? 0xff81ffb8 : 0x8865f9a0);
		canvas.drawCircle(0f, 0f, 116f, brush);

		brush.setColor(0xffb9f4d0);
		brush.setStrokeWidth(3.2f);
		brush.setStrokeCap(Paint.Cap.ROUND);
		brush.setStrokeJoin(Paint.Join.ROUND);
		Path shield = new Path();
		shield.moveTo(0f, -49f);
		shield.lineTo(22f, -41f);
		shield.lineTo(22f, -28f);
		shield.cubicTo(22f, -14f, 14f, -4f, 0f, 3f);
		shield.cubicTo(-14f, -4f, -22f, -14f, -22f, -28f);
		shield.lineTo(-22f, -41f);
		shield.close();
		canvas.drawPath(shield, brush);
		// When connected, a check mark is drawn inside the shield; otherwise a short vertical line
		// and a 270° open arc are drawn.
		if (connected) {
			Path check = new Path();
			check.moveTo(-9f, -25f);
			check.lineTo(-3f, -19f);
			check.lineTo(10f, -32f);
			canvas.drawPath(check, brush);
		} else {
			canvas.drawLine(0f, -35f, 0f, -22f, brush);
			canvas.drawArc(-8f, -34f, 8f, -17f, -45f, 270f, false, brush);
		}

		paintFill(LIGHT);
		brush.setTextAlign(Paint.Align.CENTER);
		brush.setTypeface(BOLD);
		// Strings longer than five characters get smaller text so they fit. "00:00" stays at 39,
		// while "1:02:03" (7 characters) drops to 31.
		brush.setTextSize(time.length() > 5 ? 31f : 39f);
		canvas.drawText(time, 0f, 50f, brush);
		canvas.restore();
	}

	/**
	 * The shader is cleared first because a non-null shader would take precedence over the solid
	 * colour.
	 */
	private void paintFill(int color) {
		brush.setShader(null);
		brush.setStyle(Paint.Style.FILL);
		brush.setColor(color);
	}
}
