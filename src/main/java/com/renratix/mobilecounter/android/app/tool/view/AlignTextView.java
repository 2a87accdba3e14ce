package com.renratix.mobilecounter.android.app.tool.view;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.text.Layout;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.CharacterStyle;
import android.text.style.ImageSpan;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import com.renratix.mobilecounter.android.app.R;

/**
 * Draws text itself, spreading each line across the view width; only plain String or Spanned text
 * is handled here, anything else falls back to the normal TextView drawing.
 */
public class AlignTextView extends AppCompatTextView {
	public final String className = AlignTextView.class.getSimpleName();
	public boolean justified;
	
	public AlignTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		readAttributes(context,attrs);
	}
	public AlignTextView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	} 

	@Override
	public void onDraw(Canvas canvas) {
		CharSequence textCharSeq=this.getText();
		
		if(textCharSeq instanceof String) {
			String text = (String)textCharSeq;
			Layout tLayout = this.getLayout();
			
			//for each line, spread the remaining width evenly between the characters
			for(int i=0; i<tLayout.getLineCount(); i++) {
				//need to add top padding to the text baseline when drawing
				float y = (float) tLayout.getLineBaseline(i) + this.getPaddingTop();
				int beginLineAt = tLayout.getLineStart(i);
				int startNextAt = tLayout.getLineEnd(i);
				
				// A single-line text is stretched only when justified is set; otherwise every line
				// but the last is stretched and the last is drawn as is.
				if (justified && tLayout.getLineCount() == 1) {
					drawJustifiedText(canvas, text.substring(beginLineAt, startNextAt), y, Layout.getDesiredWidth(text, beginLineAt, startNextAt, this.getPaint()));
				} else {
					if (i == tLayout.getLineCount() - 1) {
						// The last line is drawn from its start to the end of the whole text,
						// unstretched, and the loop stops.
						canvas.drawText(text.substring(beginLineAt), this.getPaddingLeft(), y, this.getPaint());
						break;
					}

					// calculate lineWidth of line
					float lineWidth = Layout.getDesiredWidth(text, beginLineAt, startNextAt, this.getPaint());
					drawJustifiedText(canvas, text.substring(beginLineAt, startNextAt), y, lineWidth);
				}
			}
		} else if(textCharSeq instanceof Spanned) {
			Spanned text = (Spanned)textCharSeq;
			Layout tLayout = this.getLayout();
			
			//for each line, spread the remaining width evenly between the characters
			for(int i=0; i<tLayout.getLineCount(); i++) {
				//need to add top padding to the text baseline when drawing
				float y = (float) tLayout.getLineBaseline(i) + this.getPaddingTop();
				int beginLineAt = tLayout.getLineStart(i);
				int startNextAt = tLayout.getLineEnd(i);
				
				// Only the first image span found on a line is drawn, and the rest of that line's
				// characters are skipped.
				ImageSpan[] images = text.getSpans(beginLineAt, startNextAt, ImageSpan.class);
				if(images.length>0) {
					// a line with an image is drawn by the image span only
					images[0].draw(canvas, text, beginLineAt, startNextAt, this.getPaddingLeft(), 0, 0, this.getLayout().getLineBaseline(i), createSpanPaint(text,beginLineAt));
					continue;
				}
				
				
				if (justified && tLayout.getLineCount() == 1) {
					drawJustifiedSpanned(canvas, text, beginLineAt, startNextAt, y, Layout.getDesiredWidth(text, beginLineAt, startNextAt, this.getPaint()), true);
				} else {
					if (i == tLayout.getLineCount() - 1) {
						drawJustifiedSpanned(canvas, text, beginLineAt, startNextAt, y, Layout.getDesiredWidth(text, beginLineAt, startNextAt, this.getPaint()), false);
						break;
					}

					// calculate lineWidth of line
					float lineWidth = Layout.getDesiredWidth(text, beginLineAt, startNextAt, this.getPaint());
					
					//check if last char is "\n"
					if(text.charAt(startNextAt-1) == '\n') {
						drawJustifiedSpanned(canvas, text, beginLineAt, startNextAt, y, lineWidth, false);
					} else {
						drawJustifiedSpanned(canvas, text, beginLineAt, startNextAt, y, lineWidth, true);
					}
				}
			}
		} else {
			super.onDraw(canvas);
		}
	}
	
	public final void drawJustifiedSpanned(
			Canvas canvas, 
			Spanned inputText,
			int beginLineAtCharIndex, int startNextLineAtCharIndex,
			float baselineY, 
			float lineWidth,
			boolean justified) {
		// This counts characters on the line, not spaces; each character gets its own share of the
		// leftover width.
		int numberOfSpaces = startNextLineAtCharIndex - beginLineAtCharIndex;
		if(numberOfSpaces<0) {
			return;
		}
		
		//need to add paddings and left edge, and text baseline, when drawing
		float x = 0f + this.getPaddingLeft();
		float y = baselineY;
		
		if(numberOfSpaces==0) {
			canvas.drawText(inputText, beginLineAtCharIndex, startNextLineAtCharIndex, x, y, this.createSpanPaint(inputText, beginLineAtCharIndex));
			return;
		}
		
		float additionalSpacePerSpan = 0f;
		
		if (justified) {
			// calculate extra space we have to add to each character in line to make them "justified"
			float additionalSpaceToDivide = getMeasuredWidth() - lineWidth;
			additionalSpaceToDivide = additionalSpaceToDivide - this.getPaddingLeft() - this.getPaddingRight();
			
			additionalSpacePerSpan = additionalSpaceToDivide / numberOfSpaces;
		}
		
		//draw for each character
		for(int i=0; i<numberOfSpaces; i++) {
			int charIndex = i+beginLineAtCharIndex;
			int nextCharIndex = charIndex+1;
			
			// Each character is measured and drawn with its own span paint, so styled characters
			// keep their own size and color.
			float wordWidth = Layout.getDesiredWidth(inputText, charIndex, nextCharIndex, this.createSpanPaint(inputText, charIndex));
			
			canvas.drawText(inputText, charIndex, nextCharIndex, x, y, this.createSpanPaint(inputText, charIndex));
			
			if(justified) {
				x = x + wordWidth + additionalSpacePerSpan;
			} else {
				x = x + wordWidth;
			}
		}
		
		
		
	}
	
	
	
	/** set text color and also paint color
	 * 
	 * @param color
	 */
	@Override
	public void setTextColor(int color) {
		super.setTextColor(color);
		this.getPaint().setColor(color);
	}
	
	/**
	 * 
	 * @param canvas
	 * @param inputText
	 * @param baselineY
	 * @param lineWidth width of line of text, not include ending paddings
	 */
	public final void drawJustifiedText(Canvas canvas, String inputText, float baselineY, float lineWidth)
	{

		// Empty input draws nothing; a one-character line or one ending in a newline is drawn as
		// is, never stretched.
		if(inputText.length() < 1) {
			return;
		}

		// need to add padding and left edge, and text baseline, when drawing
		float x = 0f + this.getPaddingLeft();
		float y = baselineY;
		
		
		boolean endedWithNewLine = (inputText.charAt(inputText.length() - 1) == '\n');
		int numberOfSpaces = inputText.length() - 1;
		
		if(endedWithNewLine || numberOfSpaces == 0) {
			canvas.drawText(inputText, x, y, this.getPaint());
			return;
		}

		// calculate extra space we have to add to each character in line to make them "justified"
		float additionalSpaceToDivide = getMeasuredWidth() - lineWidth;
		
		additionalSpaceToDivide = additionalSpaceToDivide - this.getPaddingLeft() - this.getPaddingRight();
		
		// Gaps go after every character, including the last, but only length - 1 gaps are counted.
		// For example, 5 characters and 40px spare give 10px per character.
		float additionalSpacePerSpan = additionalSpaceToDivide / numberOfSpaces;
		
		for (int i = 0; i < inputText.length(); i++)
		{
			String currentChar = String.valueOf(inputText.charAt(i));

			float wordWidth = Layout.getDesiredWidth(currentChar, this.getPaint());

			canvas.drawText(currentChar, x, y, this.getPaint());
			x = x + wordWidth + additionalSpacePerSpan;
		}
	}
	
	@Override
	public void setTextColor(ColorStateList colors) {
		super.setTextColor(colors);
		// The shared paint takes only the default color, so state-based colors do not affect the
		// custom drawing.
		this.getPaint().setColor(colors.getDefaultColor());
	}
	
	/**
	 * A fresh paint is built from the view's paint, then every character style covering the
	 * character at beginLineAt is applied, so spans never change the shared paint.
	 */
	public final TextPaint createSpanPaint(Spanned text, int beginLineAt) {
		TextPaint tempPaint = new TextPaint();
		tempPaint.set(this.getPaint());
		CharacterStyle[] spans = text.getSpans(beginLineAt, beginLineAt+1, CharacterStyle.class);
		if(spans.length>0) {
			for(int j=0; j<spans.length; j++) {
				spans[j].updateDrawState(tempPaint);
			}
		}
		
		return tempPaint;
	}
	
	public final void readAttributes(Context context, AttributeSet attrs) {
		TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.AlignTextView);

		// Index 1 of the styleable array is the justify flag and index 0 is the text color; gray
		// is used when no color is given.
		justified = attributes.getBoolean(1, false);
		
		ColorStateList textColor = attributes.getColorStateList(0);
		if(textColor==null) {
			textColor = ColorStateList.valueOf(Color.GRAY);
		}
		this.setTextColor(textColor);
		
		attributes.recycle();
	}
}
