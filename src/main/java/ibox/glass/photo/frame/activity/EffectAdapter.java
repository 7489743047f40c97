/*
 * Builds the effect bar for a RecyclerView. Every item is styled once, at creation, from the
 * constructor's colours, width and caps setting. Binding only swaps in the name. A tap reads the
 * holder's adapter position at that moment and passes it first to the required select listener,
 * then to the index listener if one is set. The items array is never changed here, so the item
 * count stays fixed.
 */
package ibox.glass.photo.frame.activity;

import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The effect bar: one TextView per effect name. A tap tells both listeners the item's position.
 */
public class EffectAdapter extends RecyclerView.Adapter<EffectAdapter.ItemHolder> {

    public interface EffectSelectListener {
        void onEffectSelected(int position);
    }

    public interface EffectIndexListener {
        void onEffectIndexChanged(int index);
    }

    private final String[] items;
    private final EffectSelectListener selectListener;
    /**
     * Not final and may stay null: it can be set or replaced at any time, and it is checked on
     * every tap.
     */
    private EffectIndexListener indexListener;
    private final int backgroundColorRes;
    private final int textColorRes;
    private final int itemWidthDp;
    private final boolean allCaps;

    /**
     * backgroundColorRes and textColorRes colour each item, itemWidthDp is each item's width and
     * allCaps shows the names in capitals.
     */
    public EffectAdapter(String[] items, EffectSelectListener selectListener, int backgroundColorRes,
                         int textColorRes, int itemWidthDp, boolean allCaps) {
        this.items = items;
        this.selectListener = selectListener;
        this.backgroundColorRes = backgroundColorRes;
        this.textColorRes = textColorRes;
        this.itemWidthDp = itemWidthDp;
        this.allCaps = allCaps;
    }

    public void setEffectIndexListener(EffectIndexListener indexListener) {
        this.indexListener = indexListener;
    }

    @Override
    public ItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        TextView text = new TextView(parent.getContext());
        // Converts dp to pixels and rounds to the nearest pixel. For example, 75 dp at density 1.5
        // gives 112.5 + 0.5 = 113.
        int width = (int) (itemWidthDp * parent.getResources().getDisplayMetrics().density + 0.5f);
        // The width is fixed, but the height matches the parent, so the bar's height sets each
        // item's height.
        text.setLayoutParams(new RecyclerView.LayoutParams(width, ViewGroup.LayoutParams.MATCH_PARENT));
        text.setGravity(Gravity.CENTER);
        text.setAllCaps(allCaps);
        text.setBackgroundColor(ContextCompat.getColor(parent.getContext(), backgroundColorRes));
        text.setTextColor(ContextCompat.getColor(parent.getContext(), textColorRes));
        // The holder is final so the click listener can ask it for its position at click time. A
        // position captured here would go stale once the holder is reused for another item.
        final ItemHolder holder = new ItemHolder(text);
        text.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int position = holder.getAdapterPosition();
                // The select listener is called without a null check, so the constructor must be
                // given one.
                selectListener.onEffectSelected(position);
                if (indexListener != null) {
                    indexListener.onEffectIndexChanged(position);
                }
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(ItemHolder holder, int position) {
        // Only the text depends on the position; every other setting is the same for all items.
        holder.text.setText(items[position]);
    }

    @Override
    public int getItemCount() {
        return items.length;
    }

    static class ItemHolder extends RecyclerView.ViewHolder {
        final TextView text;

        ItemHolder(TextView text) {
            super(text);
            this.text = text;
        }
    }
}
