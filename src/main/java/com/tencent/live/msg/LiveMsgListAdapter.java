/*
 * Binds chat messages to ListView rows, colours each sender name, and fades each row from its
 * current opacity to transparent over eight seconds. getView builds the text. It then records a
 * first-seen timestamp for each message. While the user scrolls, the row is held opaque; otherwise
 * its fade resumes from that timestamp. The scroll listener cancels every running fade on a touch
 * scroll and restarts fades for all visible rows when scrolling stops. notifyDataSetChanged trims
 * old messages, resizes the list to fit the newest rows and jumps to the last one. Timestamps are
 * kept in a list indexed by adapter position, so that list has to stay aligned with mList.
 */
package com.tencent.live.msg;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.tencent.live.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class LiveMsgListAdapter extends BaseAdapter implements AbsListView.OnScrollListener {

    private static String TAG = "LiveMsgListAdapter";
    /**
     * Messages already bound at least once. The contains check here means a timestamp is recorded
     * only on a message's first binding. clearFinishItem caps it at 100 entries.
     */
    private ArrayList<LiveMsgEntity> mArray = new ArrayList<>();
    /**
     * The same list object the caller passed in, so clearFinishItem removes the oldest entries
     * from the caller's list directly.
     */
    private List<LiveMsgEntity> mList;
    private Context mContext;
    private ListView mListView;

    // 动画相关字段
    private static final int ANIMATORDURING = 8000;
    /**
     * Every AnimatorSet started and not yet cancelled by stopViewAnimator or stopAnimator, so a
     * touch scroll can cancel them all at once.
     */
    private LinkedList<AnimatorSet> mAnimatorSetList;
    /**
     * Only the last 8 positions of mList get a fade; continueAnimator skips older rows.
     */
    private static final int MAXANIMATORCOUNT = 8;
    private static final int MAXLISTVIEWHEIGHT = 450;          // 最大显示区域高度
    private static final int ITEM_COUNT = 7;                   // 列表item数量
    private static final int MAXITEMCOUNT = 50;                // List最大Item数量
    /**
     * Height last applied by redrawListViewHeight; once it reaches 450, the height is no longer
     * recalculated.
     */
    private int mTotalHeight;
    private boolean mScrolling = false;                        // 是否滚动中
    /**
     * Fade start times, where entry i is read as the start time for position i. An entry is
     * appended on a message's first binding and removed from the front together with mList.
     */
    private LinkedList<AnimatorInfo> mAnimatorInfoList;        // 消失动画数据Stack

    public LiveMsgListAdapter(Context context, ListView listView, List<LiveMsgEntity> list) {
        mContext = context;
        mListView = listView;
        mList = list;
        mAnimatorSetList = new LinkedList<>();
        mAnimatorInfoList = new LinkedList<>();
        mListView.setOnScrollListener(this);
    }

    @Override
    public int getCount() {
        return mList.size();
    }

    @Override
    public Object getItem(int position) {
        return mList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Text messages get colorSendName1 for the name and every other type gets colorSendName2. The
     * result is a resource id, which getView resolves to a colour.
     */
    private int calcNameColor(LiveMsgEntity msgEntity) {
        return msgEntity.getType() == LiveSentMsgType.IM_TEXT_TYPE ?
                R.color.colorSendName1 : R.color.colorSendName2;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view;
        ViewHolder handle;
        if (convertView == null) {
            view = LayoutInflater.from(mContext).inflate(R.layout.listview_msg_item, null);
            handle = new ViewHolder();
            handle.sendContext = view.findViewById(R.id.sendcontext);
            // tag_first holds the ViewHolder and tag_second holds the row's current AnimatorSet,
            // so recycled rows carry both.
            view.setTag(R.id.tag_first, handle);
        } else {
            view = convertView;
            handle = (ViewHolder) view.getTag(R.id.tag_first);
        }

        LiveMsgEntity msgEntity = mList.get(position);
        SpannableString spannableString = new SpannableString(msgEntity.imSenderName() + msgEntity.getContent());
        // Only the sender-name prefix is coloured: a 3-character name colours characters 0 to 2,
        // and the content keeps the white text colour set below.
        spannableString.setSpan(new ForegroundColorSpan(mContext.getResources().getColor(calcNameColor(msgEntity)))
                , 0, msgEntity.imSenderName().length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        handle.sendContext.setTextColor(mContext.getResources().getColor(R.color.colorTextWhite));
        handle.sendContext.setText(spannableString);

        // Runs on every bind, including the rows that redrawListViewHeight inflates only for
        // measuring.
        playViewAnimator(view, position, msgEntity);
        return view;
    }

    /**
     * 停止动画
     * @param view
     */
    private void stopViewAnimator(View view) {
        // Cancels any fade a recycled row is still running before a new one is started on it.
        AnimatorSet set = (AnimatorSet)view.getTag(R.id.tag_second);
        if (set != null) {
            set.cancel();              // 停止上一次动画, 待播放本次动画
            mAnimatorSetList.remove(set);
        }
    }

    /**
     * 播放动画
     * @param view
     * @param alpha
     * @param duration
     */
    private void playViewAnimator(View view, float alpha, long duration) {
        // Animates from the given alpha down to 0, so a fade resumed at 0.75 over 6000 ms ends
        // when a fresh 8000 ms fade would have ended.
        ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(view, "alpha", alpha, 0.f);

        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.setDuration(duration);
        animatorSet.play(objectAnimator);
        animatorSet.start();
        mAnimatorSetList.add(animatorSet);
        // Stored on the view so that stopViewAnimator can cancel it when the row is rebound.
        view.setTag(R.id.tag_second, animatorSet);
    }

    /**
     * 从头播放指定位置的消失动画
     * @param pos
     * @param view
     */
    public void playDisappearAnimator(int pos, View view) {
        int firstPos = mListView.getFirstVisiblePosition();
        // Rows above the first visible position are only logged, not restarted.
        if (firstPos <= pos) {
            // 从头重播动画
            playViewAnimator(view, 1.f, ANIMATORDURING);
        } else {
            Log.d(TAG, "playDisappearAnimator->unexpect pos: " + pos + "/" + firstPos);
        }
    }

    // 继续播放动画
    private void continueAnimator(View view, int position, LiveMsgEntity msgEntity) {
        // 播放ANIMATORCOUNT后的view不添加动画
        if (mList.size() - 1 - position >= MAXANIMATORCOUNT) {
            // With 20 messages, position 11 gives 20 − 1 − 11 = 8 and is skipped, so only
            // positions 12 to 19 fade; for skipped rows no animator is touched.
            Log.v(TAG, "continueAnimator->ignore pos: " + position + "/" + mList.size());
            return;
        }

        // 继续播放
        stopViewAnimator(view);        // 停止上一次动画

        float alpha = 1.f;
        long duration = ANIMATORDURING;

        // Without a recorded timestamp, the fade starts fresh at alpha 1 for 8000 ms.
        if (position < mAnimatorInfoList.size()) {
            long createTm = mAnimatorInfoList.get(position).getCreateTime();
            // Example: a message created 2000 ms ago gives duration 6000 and alpha 0.75. One
            // created 9000 ms ago gives −1000, so the row is set fully transparent and no animator
            // starts.
            duration = ANIMATORDURING - (System.currentTimeMillis() - createTm);
            alpha = ANIMATORDURING == 0 ? 1.f : duration * 1.f / ANIMATORDURING;
            if (duration < 0) {
                view.setAlpha(0.f);
                Log.v(TAG, "continueAnimator->already end animator:" + position + "/" +
                        msgEntity.getContent() + "-" + duration);
                return;
            }
        }

        Log.v(TAG, "continueAnimator->pos: " + position + "/" + mList.size() + ", alpha:" + alpha + ", dur:" + duration);
        playViewAnimator(view, alpha, duration);
    }

    /**
     * 播放消失动画
     */
    private void playDisappearAnimator() {
        // Restarts an 8000 ms fade on every visible child and resets its timestamp to now, so
        // every row on screen when scrolling stops begins a full fade.
        for (int i = 0; i < mListView.getChildCount(); i++) {
            View view = mListView.getChildAt(i);
            if (view == null) {
                Log.w(TAG, "playDisappearAnimator->view not found: " + i + "/" + mListView.getCount());
                break;
            }
            // The child index plus the first visible position gives the row's adapter position for
            // the timestamp lookup.
            int pos = mListView.getFirstVisiblePosition() + i;
            if (pos < mAnimatorInfoList.size()) {
                mAnimatorInfoList.get(pos).setCreateTime(System.currentTimeMillis());
            } else {
                Log.e(TAG, "playDisappearAnimator->error: " + pos + "/" + mAnimatorInfoList.size());
            }
            playViewAnimator(view,1.f, ANIMATORDURING);
        }
    }

    /**
     * 播放消失动画
     * @param view                                      View
     * @param position                                  当前位置
     * @param msgEntity
     */
    private void playViewAnimator(View view, int position, LiveMsgEntity msgEntity) {
        // 添加Stack栈
        if (!mArray.contains(msgEntity)) {
            // 首次收到消息
            mArray.add(msgEntity);
            // A message bound for the first time gets the current time as its fade start; later
            // binds reuse that time.
            mAnimatorInfoList.add(new AnimatorInfo(System.currentTimeMillis()));
        }

        // During a touch scroll rows stay fully opaque; fades resume when onScrollStateChanged
        // sees the idle state.
        if (mScrolling) {
            view.setAlpha(1.0f);
        } else {
            continueAnimator(view, position, msgEntity);
        }
    }

    /**
     * 清理列表中数据
     */
    private void clearFinishItem() {
        // Keeps at most 50 messages, dropping each oldest one together with the first timestamp so
        // indices stay aligned.
        while (mList.size() > MAXITEMCOUNT) {
            mList.remove(0);
            if (mAnimatorInfoList.size() > 0) {
                mAnimatorInfoList.remove(0);
            }
        }
        // mArray may hold up to 100 entries, twice the message cap.
        while (mArray.size() > MAXITEMCOUNT * 2) {
            mArray.remove(0);
        }
        // Any timestamps beyond mList's size are dropped from the front until the counts match or
        // the timestamp list is empty.
        while (true) {
            if (mAnimatorInfoList.size() <= mList.size()) {
                break;
            }
            Log.e(TAG, "clearFinishItem->error size: " + mAnimatorInfoList.size() + "/" + mList.size());
            if (mAnimatorInfoList.size() > 0) {
                mAnimatorInfoList.remove(0);
            } else {
                break;
            }
        }
    }

    /**
     * 重置listview高度
     */
    private void redrawListViewHeight() {
        // Skipped when there are no messages or when an earlier call already reached the 450 cap.
        if (mList.size() <= 0 || mTotalHeight >= MAXLISTVIEWHEIGHT) {
            return;
        }

        // 固定动画控件
        int totalHeight = 0;
        int count = 0;
        int pos = mList.size() - 1;
        // Measures backwards from the newest message, at most 7 rows, each row a fresh view from
        // getView.
        while (pos >= 0 && count < ITEM_COUNT) {
            View view = getView(pos, null, mListView);
            // The 450 cap also serves as an at-most width for measuring; the height is left
            // unconstrained.
            view.measure(View.MeasureSpec.makeMeasureSpec(MAXLISTVIEWHEIGHT, View.MeasureSpec.AT_MOST),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            totalHeight += view.getMeasuredHeight();
            // For example, with rows of 100 the total is 500 after the fifth row, so it is clamped
            // to 450 and count stays at 4.
            if (totalHeight > MAXLISTVIEWHEIGHT) {
                // 超出时按最大高度显示
                totalHeight = MAXLISTVIEWHEIGHT;
                break;
            }
            pos--;
            count++;
        }
        mTotalHeight = totalHeight;

        ViewGroup.LayoutParams params = mListView.getLayoutParams();
        // Adds one divider between each pair of counted rows: 3 rows of 60 with a 2-pixel divider
        // give 180 + 2×2 = 184.
        params.height = totalHeight + (mListView.getDividerHeight() * (count - 1));
        mListView.setLayoutParams(params);
    }

    private void stopAnimator() {
        Iterator it = mAnimatorSetList.iterator();
        while (it.hasNext()){
            AnimatorSet value = (AnimatorSet)it.next();
            value.cancel();
        }
        // Cleared after cancelling, so later stopViewAnimator calls find nothing left to remove.
        mAnimatorSetList.clear();
    }

    /**
     * 恢复透明度
     */
    private void resetAlpha() {
        for (int i = 0; i < mListView.getChildCount(); i ++) {
            // Undoes partial fades so every visible row is fully opaque while the user scrolls.
            mListView.getChildAt(i).setAlpha(1.0f);
        }
    }

    private void continueAllAnimator() {
    }

    @Override
    public void notifyDataSetChanged() {
        Log.v(TAG, "notifyDataSetChanged->scroll: " + mScrolling);
        // Trimming runs before super.notifyDataSetChanged so the ListView sees the capped count.
        clearFinishItem();
        super.notifyDataSetChanged();

        // 修改listview高度
        redrawListViewHeight();

        // 滚动到最后一条
        mListView.post(new Runnable() {
            @Override
            public void run() {
                // Posted so the selection is applied after the ListView has processed the data
                // change, landing on the newest message.
                mListView.setSelection(mListView.getCount() - 1);
            }
        });
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Fling and any other state leave the current fades running unchanged.
        switch (scrollState) {
            // 静止状态
            case SCROLL_STATE_IDLE:
                mScrolling = false;
                playDisappearAnimator();
                break;
            // 触摸滚动状态
            case SCROLL_STATE_TOUCH_SCROLL:
                mScrolling = true;
                stopAnimator();
                resetAlpha();
                break;
            default:
                break;
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    }

    static class ViewHolder {
        public TextView sendContext;
    }

    /**
     * Fade start time in milliseconds from System.currentTimeMillis, reset to now when scrolling
     * stops.
     */
    class AnimatorInfo {
        long createTime;

        public AnimatorInfo(long tm) {
            createTime = tm;
        }

        public long getCreateTime() {
            return createTime;
        }

        public void setCreateTime(long createTime) {
            this.createTime = createTime;
        }
    }
}
