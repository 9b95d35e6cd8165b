package pl.com.norveno.android.libs.commons.graphics;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public final class TextOnCanvasHelper {
	/**
	 * Returns a box that grows upward by one line height plus spacing for each line after the
	 * first. The bottom stays at the first line's bounds, matching drawMultilineText, which draws
	 * upward from the baseline.
	 */
	public static Rect calculateBoundsOfLabel(String origText, Paint textPaint) {
		/**
		 * some magic to ensure that the size used for text measures includes small marks above and below letters...
		 */
		Rect measuredTextBounds = new Rect();
		String[] linesOfText = origText.split("\n");
		
		Rect uppercaseAndLowercaseBaseline = new Rect();
		// "lj" has both an ascender and a descender, so its height covers the full vertical extent
		// of a line. For example, a height of 20 gives a spacing of 4.
		textPaint.getTextBounds("lj", 0, 2, uppercaseAndLowercaseBaseline);
		float spaceBetweenLines = uppercaseAndLowercaseBaseline.height() * 0.2f;
		
		Rect tmpMeasuredTextBounds = new Rect();
		for (int i = 0; i < linesOfText.length; i++) {
			textPaint.getTextBounds(linesOfText[i], 0, linesOfText[i].length(),
					tmpMeasuredTextBounds);
			measuredTextBounds.union(tmpMeasuredTextBounds);
			if (i != 0) {
				// The cast truncates, so fractional spacing is dropped for each added line.
				int marginProposition = (int) (tmpMeasuredTextBounds.height() + spaceBetweenLines);
				measuredTextBounds = new Rect(measuredTextBounds.left,
						measuredTextBounds.top - marginProposition,
						measuredTextBounds.right,
						measuredTextBounds.bottom);
			}
		}
		
		return measuredTextBounds;
	}
	
	/**
	 * Inserts line breaks until every line measures no wider than maxSupportedTextSize. Each pass
	 * either finishes, inserts a break and goes round again, or throws.
	 */
	public static String wrapTextIfNecessary(String origText, Paint textPaint, int maxSupportedTextSize) throws TextWillNeverFitException {
		Rect tmpMeasuredTextBounds = new Rect();
		String modifiedText = origText;
		
		while (true) {
			/** split text into lines */
			String[] tmpLines = modifiedText.split("\n");
			
			boolean everythingFits = true;
			int globalLettersCounterForCurrentLine = 0;
			/** for each line */
			for (int i = 0; i < tmpLines.length; i++) {
				/** measure width of our text */
				textPaint.getTextBounds(tmpLines[i], 0, tmpLines[i].length(), tmpMeasuredTextBounds);
				
				/** if our text is too wide, count how many letters we need to remove from it to fit on screen */
				if (tmpMeasuredTextBounds.width() > maxSupportedTextSize) {
					int lastCharacterOffset = tmpLines[i].length();
					// Shrinks the prefix until it is at least 8 px narrower than the limit. A
					// prefix that just fits is still cut, which leaves some margin on the wrapped
					// line.
					while ((tmpMeasuredTextBounds.width() + 8) > maxSupportedTextSize &&
							lastCharacterOffset > 1) {
						lastCharacterOffset--;
						textPaint.getTextBounds(tmpLines[i], 0, lastCharacterOffset, tmpMeasuredTextBounds);
					}
					
					/** if at most one letter would be left in the line... give up*/
					if (lastCharacterOffset <= 1) {
						throw new TextWillNeverFitException();
					}
					
					/** insert a line break where the line stops fitting */
					modifiedText = modifiedText.substring(0, lastCharacterOffset + globalLettersCounterForCurrentLine) +
									"\n" +
									modifiedText.substring(lastCharacterOffset + globalLettersCounterForCurrentLine);
					
					/** text fits no more */
					everythingFits = false;
					break;
				}
				// Running sum of the lengths of the preceding lines and their line breaks, used as
				// the insert offset into modifiedText.
				globalLettersCounterForCurrentLine += tmpLines[i].length() + 1;
			}
			
			/** if no row has changed, we can finish iterating */
			if (everythingFits) {
				break;
			}
		}
		
		return modifiedText;
	}

	public static class TextWillNeverFitException extends Exception {
		private static final long serialVersionUID = 644137326505320419L;
	}

	/** lines are drawn from the bottom up, so their order is reversed */
	public static void drawMultilineText(Canvas canvas, String text, float x,
			float y, boolean centered, Paint currentRotationTextPaint) {
		String[] linesOfText = text.split("\n");
		if (linesOfText.length != 1) {
			// Arrays.asList is backed by linesOfText, so reverse already reorders the array.
			// toArray then copies it.
			List<String> textLinesListReversed = Arrays.asList(linesOfText);
			Collections.reverse(textLinesListReversed);
			linesOfText = textLinesListReversed
					.toArray(new String[textLinesListReversed.size()]);
		}
		
		/** now we measure width of all our lines */
		Rect uppercaseAndLowercaseBaseline = new Rect();
		currentRotationTextPaint.getTextBounds("lj", 0, 2, uppercaseAndLowercaseBaseline);
		// Same spacing rule as calculateBoundsOfLabel, so drawn text and measured bounds agree.
		float spaceBetweenLines = uppercaseAndLowercaseBaseline.height() * 0.2f;
		
		int maxLineLengthMeasured = 0;
		float[] linesYs = new float[linesOfText.length];
		for (int i = 0; i < linesOfText.length; i++) {
			int currentlyMeasuredTextLength = (int) currentRotationTextPaint.measureText(linesOfText[i]);
			if (currentlyMeasuredTextLength > maxLineLengthMeasured) {
				maxLineLengthMeasured = currentlyMeasuredTextLength;
			}
			
			/** all lines have the same line height */
			linesYs[i] = y - (uppercaseAndLowercaseBaseline.height() * i);
			if ((linesOfText.length > 1) && (i > 0)) {
				linesYs[i] = linesYs[i] - spaceBetweenLines * i;
			}
		}
		if (linesYs.length == 1) {
			linesYs[0] = y;
		}
		
		/** last step - draw text */
		float currentXTextpos = 0;
		for (int i = 0; i < linesOfText.length; i++) {
			/** measure text on canvas */
			if (centered) {
				// Shifts each line by half of its slack against the widest line. When not
				// centered, the offset stays 0 and lines are left-aligned at x.
				currentXTextpos = (maxLineLengthMeasured / 2f) - (currentRotationTextPaint.measureText(linesOfText[i]) / 2);
			}
			canvas.drawText(linesOfText[i], x + currentXTextpos, linesYs[i], currentRotationTextPaint);
			
			/** draw border for each line but the first */
			if (i > 0) {
				// The separator sits spacing below the baseline of each upper line. It spans the
				// widest line and uses the text paint.
				canvas.drawLine(x, linesYs[i] + spaceBetweenLines, x + maxLineLengthMeasured, linesYs[i] + spaceBetweenLines,
						currentRotationTextPaint);
			}
		}
	}

	public static boolean sizeFitsOnScreen(Rect labelRectGlobal,
			int screenWidth, int screenHeight) {
		// The comparison is strict, so a label exactly as wide or tall as the screen does not fit.
		if (labelRectGlobal.width() >= screenWidth || labelRectGlobal.height() >= screenHeight) {
			return false;
		}
		
		return true;
	}

	public static boolean positionFitsOnScreen(RectF labelRectGlobal,
			int screenWidth, int screenHeight) {
		// The right and bottom edges must be strictly inside, so an edge equal to the screen size
		// fails.
		if (labelRectGlobal.left < 0 || labelRectGlobal.right >= screenWidth ||
			labelRectGlobal.top < 0 || labelRectGlobal.bottom >= screenHeight) {
			return false;
		}
		
		return true;
	}
	
	/** scalar for pitagoras coeff */
	public static float shortestDistanceToContain(RectF labelRectGlobal,
			int screenWidth, int screenHeight) {
		// Zero when the rect is inside. For example, an overflow of left=-3 and 4 past the bottom
		// gives 5.
		float horDist = 0.0f;
		float vertDist = 0.0f;
		
		/** a11) if our left margin is less than 0, take the distance past the left edge */
		if (labelRectGlobal.left < 0) {
			horDist = -labelRectGlobal.left;
			/** a12a) else, if it will be bigger than screen width, take the distance past the right edge */
		} else if (labelRectGlobal.right > screenWidth) {
			horDist = labelRectGlobal.right - screenWidth;
		}
		
		/** b) for vertical axis similar */
		if (labelRectGlobal.top < 0) {
			vertDist = -labelRectGlobal.top;
		} else if (labelRectGlobal.bottom > screenHeight){
			vertDist = labelRectGlobal.bottom - screenHeight;
		}
		
		return (float) Math.sqrt(horDist*horDist + vertDist*vertDist);
	}

	/**
	 * Only labelRect is moved. labelRectGlobal is read to get the signed shift that brings it back
	 * on screen.
	 */
	public static void fitLabelOnCanvas(RectF labelRectGlobal, RectF labelRect,
			float angle, int screenWidth, int screenHeight) {
		float horDist = 0.0f;
		float vertDist = 0.0f;
		
		/** a11) if our left margin is less than 0, we are going to right(positive) */
		if (labelRectGlobal.left < 0) {
			horDist = -labelRectGlobal.left;
			/** a12a) else, if it will be bigger than screen width, we will move to negative */
		} else if (labelRectGlobal.right > screenWidth) {
			horDist = screenWidth - labelRectGlobal.right;
		}
		
		/** b) for vertical axis similar */
		if (labelRectGlobal.top < 0) {
			vertDist = -labelRectGlobal.top;
		} else if (labelRectGlobal.bottom > screenHeight){
			vertDist = screenHeight - labelRectGlobal.bottom;
		}
		
		if (rotationIsProblematic(angle)) {
			if (rotationIsVertical(angle)) {
				// At 90 or 270 degrees, the screen axes map to swapped label axes.
				float sign = Math.abs(angle - 90.0f) < 0.0001f ? 1.0f : -1.0f;
				labelRect.offset(sign * vertDist, -sign * horDist);
			} else {
				float sign = Math.abs(angle - 180.0f) < 0.0001f ? -1.0f : 1.0f;
				labelRect.offset(sign * horDist, sign * vertDist);
			}
		} else {
			/** counts and adds on label new positioning proposition */
			double rotationRadians = (float) Math.toRadians(angle);
			float sinusOfRotation = (float) Math.sin(rotationRadians);
			float cosinusOfRotation = (float) Math.cos(rotationRadians);
			labelRect.offset(
					cosinusOfRotation * horDist + sinusOfRotation * vertDist,
					cosinusOfRotation * vertDist - sinusOfRotation * horDist);
		}
	}

	private static boolean rotationIsVertical(float angle) {
		return Math.abs(angle - 90.0f) < 0.0001f ||
			   Math.abs(angle - 270.0f) < 0.0001f;
	}

	/**
	 * Recognises only 0, 90, 180, 270 and 360 within 0.0001 degrees. Angles outside [0, 360], such
	 * as -90, take the rotation path.
	 */
	private static boolean rotationIsProblematic(float angle) {
		if ( Math.abs(angle - 0.0f) < 0.0001f ||
			 Math.abs(angle - 90.0f) < 0.0001f ||
			 Math.abs(angle - 180.0f) < 0.0001f ||
			 Math.abs(angle - 270.0f) < 0.0001f ||
			 Math.abs(angle - 360.0f) < 0.0001f ) {
			return true;
		}
		
		return false;
	}
}
