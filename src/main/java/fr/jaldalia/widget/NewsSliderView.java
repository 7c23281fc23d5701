/*
 * Supplies one slide for the image slider: a layout with an image, description, time and bold
 * title. The two Helvetica typefaces are loaded from assets once in the constructor and applied
 * each time getView inflates the layout. Title and time come from this class's setters and the
 * description from the base class. They should be set before getView runs, because the text is
 * copied into the views only then.
 */
package fr.jaldalia.widget;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.daimajia.slider.library.SliderTypes.BaseSliderView;

import fr.jaldalia.siti.R;

public class NewsSliderView extends BaseSliderView {

	private String mTitle = "";
	private String mTime  = "";
	Typeface helevita_bold;
	Typeface helevita_regular;


	public NewsSliderView(Context context) {
		super(context);
		// createFromAsset throws if the font file is missing from assets, so constructing this
		// view requires both files to be packaged.
		helevita_bold = Typeface.createFromAsset(context.getAssets(), "helveticaneue-bold-webfont.ttf");
		helevita_regular = Typeface.createFromAsset(context.getAssets(), "HelveticaNeue-Roman.otf");
	}

	@Override
	public View getView() {
		View v = LayoutInflater.from(getContext()).inflate(R.layout.news_slider_layout,null);
		ImageView target = (ImageView)v.findViewById(R.id.slider_image);
		TextView description = (TextView)v.findViewById(R.id.description);
		description.setTypeface(helevita_regular);
		description.setText(getDescription());
		TextView time= (TextView)v.findViewById(R.id.news_time);
		time.setTypeface(helevita_regular);
		time.setText(getmTime());
		TextView title = (TextView)v.findViewById(R.id.news_title);
		title.setTypeface(helevita_bold);
		title.setText(getmTitle());
		// The base class receives the inflated view and the image view, so it can attach its own
		// behaviour and put the slide's image into target.
		bindEventAndShow(v, target);
		return v;
	}

	/**
	 * Returns an empty string rather than null when setmTime was never called, so the time view
	 * shows blank text.
	 */
	public String getmTime() {
		return mTime;
	}

	public void setmTime(String mTime) {
		this.mTime = mTime;
	}

	public String getmTitle() {
		return mTitle;
	}

	public void setmTitle(String mTitle) {
		this.mTitle = mTitle;
	}
}
