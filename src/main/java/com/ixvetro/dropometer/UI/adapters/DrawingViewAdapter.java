/*
 * Pages through trials in a ViewPager, one DrawingView page per trial, each in the given mode. In
 * mode 0 the pages also get the supplied touch listener. drawingViews keeps one view per trial: a
 * placeholder until that page is built, then the page itself. This lets setImage and
 * getDrawingView work before a page exists. setPrimaryItem records the page on screen, and getRect
 * reads that page's crop rectangle.
 */
package com.ixvetro.dropometer.UI.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;

import com.ixvetro.dropometer.UI.DrawingView;
import com.ixvetro.dropometer.tilted.R;
import com.ixvetro.libdropometer.model.IndividualProjectDetail;

import java.util.ArrayList;

public class DrawingViewAdapter extends PagerAdapter {

    private Context context;
    private LayoutInflater inflater;
    private ArrayList<IndividualProjectDetail> list;
    private View.OnTouchListener onTouchListener;
    /**
     * The page most recently made primary. It stays null until the pager first calls
     * setPrimaryItem.
     */
    private DrawingView drawingView;
    /**
     * Given to every DrawingView. Only mode 0 also attaches the touch listener to pages.
     */
    private int mode;
    /**
     * Same length as list and indexed by trial position. The constructor fills it, so it never has
     * gaps.
     */
    private ArrayList<DrawingView> drawingViews;

    public DrawingViewAdapter(Context context, ArrayList<IndividualProjectDetail> list, View.OnTouchListener onTouchListener, int mode) {
        this.context = context;
        this.list = list;
        this.onTouchListener = onTouchListener;
        this.mode = mode;
        drawingViews = new ArrayList<>();
        // Placeholders fill every slot so set(position) and get(index) work before a page exists.
        // An image set on a placeholder is handed to the page once it is created.
        for (int i = 0; i < list.size(); i++) {
            DrawingView drawingView = new DrawingView(context);
            drawingView.setMode(mode);
            drawingViews.add(drawingView);
        }
        inflater = LayoutInflater.from(context);
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @SuppressLint("ClickableViewAccessibility")
    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {

        View imageLayout = inflater.inflate(R.layout.layout_drawing_view_image, container, false);
        DrawingView pageView = imageLayout.findViewById(R.id.drawingViewImage);
        container.addView(imageLayout, 0);

        pageView.setMode(mode);
        if (mode == 0) {
            pageView.setOnTouchListener(onTouchListener);
        }
        // Swaps the placeholder for the page actually shown, which takes the image and crop set on
        // the slot so far. After destroyItem the slot still holds the removed view.
        DrawingView previous = drawingViews.get(position);
        if (previous.getImage() != null) {
            pageView.setImage(previous.getImage());
            pageView.setCropRect(previous.getCropRect());
        }
        drawingViews.set(position, pageView);

        return imageLayout;
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        // instantiateItem returns the inflated layout itself, so a page matches only its own
        // layout.
        return view.equals(object);
    }

    @Override
    public void restoreState(Parcelable parcelable, ClassLoader classLoader) {
    }

    @Override
    public Parcelable saveState() {
        // Nothing is saved, and restoreState ignores its input, so pages start over when the pager
        // is recreated.
        return null;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // The trial number as text; trial number 3 gives the title "3".
        return "" + list.get(position).getmTrialNumber();
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        super.setPrimaryItem(container, position, object);

        // Looks up the DrawingView inside the page's layout. If it is not found, the last primary
        // view is kept.
        DrawingView view = ((View) object).findViewById(R.id.drawingViewImage);

        if (view != null) {
            drawingView = view;
        }
    }

    /**
     * position must be between 0 and getCount()-1, or the list throws. The image goes to the
     * placeholder or the live page, whichever holds the slot, and invalidate schedules a redraw.
     */
    public void setImage(Bitmap image, int position) {
        DrawingView drawingView = drawingViews.get(position);
        if (drawingView != null) {
            drawingView.setImage(image);
            drawingView.invalidate();
        }
    }

    /**
     * May return a placeholder that is not on screen, or, after destroyItem, a page already
     * removed from the pager.
     */
    public DrawingView getDrawingView(int index) {
        return drawingViews.get(index);
    }

    public IndividualProjectDetail getTrial(int index) {
        return list.get(index);
    }

    /**
     * Needs setPrimaryItem to have set drawingView first; before that this throws
     * NullPointerException.
     */
    public Rect getRect() {
        return drawingView.getCropRect();
    }
}
