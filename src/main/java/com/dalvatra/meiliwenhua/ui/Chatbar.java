/*
 * A chat input bar: a FrameLayout whose inflated children are looked up and wired in
 * onFinishInflate. Those children are a text field, a send label, an emoji toggle, an attachment
 * panel, a keyboard/voice mode toggle and a hold-to-talk button. The byte type chooses which
 * controls appear, whether a 200-character limit applies, and where typed text goes: TYPE_CHATTING
 * sends to OnChattingFuncListener and every other type to OnChatBarListener. Emoticon keys live in
 * the text as plain tokens and are drawn as images through SmileUtils or getSendText. Touches on
 * the voice button report init, stop and cancel to the chatting listener. The host drives the
 * recording popup through showVoiceRecordWindow, showVoiceRecording, displayAmplitude,
 * dismissPopuWindow and tooShortPopuWindow.
 */
package com.dalvatra.meiliwenhua.ui;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.StatFs;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.ImageSpan;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.dalvatra.meiliwenhua.R;
import com.dalvatra.meiliwenhua.common.MyGlobal;
import com.dalvatra.meiliwenhua.common.SmileUtils;
import com.dalvatra.meiliwenhua.common.Utils;
import com.dalvatra.meiliwenhua.emo.MyEmoticonPallete;

import java.io.File;

/****************************************************** 
 * Common custom view
 ******************************************************/

public class Chatbar extends FrameLayout {

    /**
     * Only the mode toggle, the attach button and initMyView change this mode.
     */
    private int mChattingMode = CHATTING_MODE_KEYBORD;
    /**
     * Mode values: in keyboard mode secEdit is shown, and in voice mode btnVoice takes its place.
     */
    public static final int CHATTING_MODE_KEYBORD = 0x1;
    public static final int CHATTING_MODE_VOICE = 0x2;
    
    /**
     * General listener for send, bottom-change and layout events. It may stay null, because every
     * call site checks it first.
     */
    OnChatBarListener mOnChatBarListener;
    /**
     * Listener used by TYPE_CHATTING for text sends, attachment requests and the voice recording
     * lifecycle. It is null-checked at each call.
     */
    OnChattingFuncListener mOnChattingFuncListener;
    /**
     * Type constants compared against the type field. Each value decides control visibility, the
     * input length limit and what happens after a send.
     */
    public static byte TYPE_DEF = 0x0;
    public static byte TYPE_SP = 0x1;
    public static byte TYPE_DYNAMIC = 0x2;
    public static byte TYPE_CHAT = 0x3;
    public static byte TYPE_CHATTING = 0x4;

    /**
     * onFinishInflate reads this field once to set visibility and filters, so setType must run
     * before inflation finishes for those to follow it. Handlers added there read the field at
     * event time, so later changes still affect them.
     */
    private byte type = TYPE_DEF;

    Context mCtx;
    /**
     * Supplies the emoticon key array and the screen width and density. The constructor casts the
     * application context to it, so the app's Application class must be MyGlobal or construction
     * throws ClassCastException.
     */
    MyGlobal myglobal;

    View chatView;
    LinearLayout secAppPan;
    LinearLayout secEmojiPan;
    TextView tvSend;
    ChatEditText etContent;
    View secBottomPanel;
    ImageView ivEmoji;
    ImageView chatting_mode_btn;
    ImageView chatting_attach_btn;
    View secEdit;
    Button btnVoice;

    /**
     * The other two constructors chain here, so every instance gets mCtx and myglobal set.
     */
    public Chatbar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mCtx = context;
        myglobal = (MyGlobal) mCtx.getApplicationContext();
    }

    /**
     * Java picks this overload or the next one by the listener's static type. This one stores the
     * general chat bar listener.
     */
    public void setOnChatBarSendListener(OnChatBarListener listener) {
        mOnChatBarListener = listener;
    }

    /**
     * Stores the chatting listener; the send and voice calls for TYPE_CHATTING use it.
     */
    public void setOnChatBarSendListener(OnChattingFuncListener listener) {
        mOnChattingFuncListener = listener;
    }

    public Chatbar(Context context) {
        this(context, null);
    }

    public Chatbar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public void setType(byte type) {
        this.type = type;
    }

    /**
     * Returns the byte field widened to int, so callers compare it against the TYPE_ constants as
     * ints.
     */
    public int getType() {
        return type;
    }

    /**
     * Initial hint. onFinishInflate applies it, and setHint replaces it.
     */
    String hint = "回复楼主 几有122条回帖";

    /**
     * A null argument becomes the empty string. If called before inflation, etContent is still
     * null, so only the field changes and onFinishInflate applies it later.
     */
    public void setHint(String hint) {
        if (hint != null) {
            this.hint = hint;
        } else {
            this.hint = "";
        }
        if (etContent != null) {
            etContent.setHint(this.hint);
        }
    }

    public String getHint() {
        return hint;
    }

    /**
     * Rebuilds the text from its plain string plus the trimmed argument, so spans already in the
     * field are not carried over. A null argument changes nothing, and etContent must already be
     * inflated.
     */
    public void addString(String addingStr) {
        if (addingStr != null)
            etContent.setText(etContent.getText().toString() + addingStr.trim());
    }

    @Override
    protected void onFinishInflate() {
        // Child lookups and listener setup happen here once. secEdit, btnVoice and the panels are
        // looked up after the listeners that use them are registered, which works because those
        // listeners only run on later events.
        super.onFinishInflate();

        chatView = findViewById(R.id.secChatBar);
        tvSend = (TextView) findViewById(R.id.tvSend);
        tvSend.setOnClickListener(onClickListener);
        ivEmoji = (ImageView) findViewById(R.id.ivEmoji);
        ivEmoji.setOnClickListener(onClickListener);
        etContent = (ChatEditText) findViewById(R.id.etContent);
        // The edit text gets this view's handler, so messages it posts with type 502 re-render its
        // text with emoticon images.
        etContent.setProcessingBack(true);

        etContent.setHint(hint);
        etContent.setHandler(handler);

        chatting_mode_btn = (ImageView) findViewById(R.id.chatting_mode_btn);
        // Only TYPE_CHATTING shows the mode toggle; all other types hide it and stay in keyboard
        // mode.
        chatting_mode_btn.setVisibility(type == TYPE_CHATTING ? View.VISIBLE : View.GONE);
        chatting_mode_btn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The mode is captured before initMyView because initMyView resets mChattingMode
                // to keyboard for TYPE_CHATTING. Without the capture the toggle would always see
                // keyboard and could never switch back. Each toggle also clears the typed text
                // through initMyView.
                int previousMode = mChattingMode;
                initMyView();
                // Keyboard to voice hides the edit row and shows the hold button. Voice to
                // keyboard re-enables the row, because the attachment button may have disabled it,
                // and then reopens the keyboard.
                if (previousMode != CHATTING_MODE_VOICE) {
                    mChattingMode = CHATTING_MODE_VOICE;
                    chatting_mode_btn.setImageResource(R.drawable.chatting_setmode_keyboard_btn);
                    secEdit.setVisibility(View.GONE);
                    btnVoice.setVisibility(View.VISIBLE);
                } else {
                    secEdit.setEnabled(true);
                    mChattingMode = CHATTING_MODE_KEYBORD;
                    chatting_mode_btn.setImageResource(R.drawable.chatting_setmode_voice_btn);
                    secEdit.setVisibility(View.VISIBLE);
                    btnVoice.setVisibility(View.GONE);
                    etContent.requestFocus();
                    Utils.showKeyboard(mCtx, etContent);
                }

            }
        });
        chatting_attach_btn = (ImageView) findViewById(R.id.chatting_attach_btn);
        chatting_attach_btn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Every onChangeChatBarBottom call in this class passes 0, so listeners cannot
                // rely on the argument for a height.
                if (mOnChatBarListener != null) {
                    mOnChatBarListener.onChangeChatBarBottom(0);
                }
                if (mOnChatBarListener != null) {
                    mOnChatBarListener.onChangeChatBarBottom(0);
                }
                // Works as a toggle. With the app panel shown, it closes the whole bottom area and
                // returns to the keyboard. Otherwise it resets the bar, disables the edit row,
                // hides the caret and shows the app panel.
                if (secAppPan.isShown()) {
                    secBottomPanel.setVisibility(View.GONE);
                    secEmojiPan.setVisibility(View.GONE);
                    secAppPan.setVisibility(View.GONE);

                    etContent.requestFocus();
                    Utils.showKeyboard(mCtx, etContent);
                } else {
                    initMyView();
                    // The edit row stays disabled while the app panel is up. A touch on the field,
                    // the emoji button or the mode toggle re-enables it.
                    secEdit.setEnabled(false);
                    etContent.setCursorVisible(false);
                    if (mChattingMode == CHATTING_MODE_VOICE) {
                        mChattingMode = CHATTING_MODE_KEYBORD;
                        chatting_mode_btn.setImageResource(R.drawable.chatting_setmode_voice_btn);
                    }
                    // The panel appears 200 ms after the keyboard hide requested by initMyView,
                    // and the emoji pane is hidden so only the app pane shows.
                    secBottomPanel.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            secBottomPanel.setVisibility(View.VISIBLE);
                            secEmojiPan.setVisibility(View.GONE);
                            secAppPan.setVisibility(View.VISIBLE);
                            if (mOnChatBarListener != null) {
                                mOnChatBarListener.onChangeChatBarBottom(0);
                            }
                        }
                    }, 200);

                }
            }
        });
        // In TYPE_CHATTING the attachment and send controls share one slot. Attachment shows while
        // the text is blank, and the text watcher swaps in send once non-blank text exists.
        chatting_attach_btn.setVisibility(type == TYPE_CHATTING ? View.VISIBLE : View.GONE);
        tvSend.setVisibility(type == TYPE_CHATTING ? View.GONE : View.VISIBLE);

        secEdit = findViewById(R.id.secEdit);
        btnVoice = (Button) findViewById(R.id.voice_record_bt);
        btnVoice.setOnTouchListener(mOnVoiceRecTouchListener);

        // These three types get a 200-character limit; TYPE_DEF and TYPE_DYNAMIC get no limit
        // here. setFilters replaces any filters already set on the field.
        if (type == TYPE_SP || type == TYPE_CHAT || type == TYPE_CHATTING) {
            InputFilter[] filters = {
                    new InputFilter.LengthFilter(200)
            };
            etContent.setFilters(filters);
        }

        // Returning true consumes the back press. TYPE_DEF hides the whole bar, which resets it
        // through the setVisibility override. Other types collapse only when the keyboard state or
        // bottom panel is up; otherwise false lets the back press reach the activity.
        etContent.setOnBackPressListener(new ChatEditText.OnBackPressListener() {

            @Override
            public boolean onBackPressed() {
                if (type == TYPE_DEF) {
                    Chatbar.this.setVisibility(View.GONE);
                } else {
                    // mCtx is cast to Activity, so the bar must be inflated with an Activity
                    // context. The mask keeps only the state bits of softInputMode.
                    int output = ((Activity) mCtx).getWindow().getAttributes().softInputMode
                            & WindowManager.LayoutParams.SOFT_INPUT_MASK_STATE;

                    if (output == WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE
                            || secBottomPanel.isShown()) {
                        dropMyView();
                    } else {
                        return false;
                    }
                }

                return true;
            }
        });

        // The watcher is kept in mTextWatcher so onDestory can remove the same instance.
        etContent.addTextChangedListener(mTextWatcher = new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Whitespace-only text counts as empty. tvSend's selected flag marks non-blank
                // text, and the send click checks that flag.
                if (!etContent.getText().toString().trim().equals("")) {
                    tvSend.setSelected(true);

                    if (type == TYPE_CHATTING) {
                        tvSend.setVisibility(View.VISIBLE);
                        chatting_attach_btn.setVisibility(View.GONE);
                    }
                } else {
                    tvSend.setSelected(false);

                    if (type == TYPE_CHATTING) {
                        tvSend.setVisibility(View.GONE);
                        chatting_attach_btn.setVisibility(View.VISIBLE);
                    }
                }

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }

        });

        // On touch down this re-enables editing, shows the caret, deselects emoji and closes the
        // bottom panel after 200 ms. Returning false lets the EditText still handle the touch for
        // focus, caret and keyboard.
        etContent.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    secEdit.setEnabled(true);
                    etContent.setCursorVisible(true);
                    if (secBottomPanel.isShown()) {
                        secBottomPanel.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                secBottomPanel.setVisibility(View.GONE);
                            }
                        }, 200);
                    }

                    ivEmoji.setSelected(false);
                    if (type == TYPE_CHAT || type == TYPE_CHATTING) {
                        if (mOnChatBarListener != null) {
                            mOnChatBarListener.onChangeChatBarBottom(0);
                        }
                    }
                }
                return false;
            }
        });

        // The panels are found here, after the listeners that reference them were registered.
        // Those listeners only run on later events, so the late lookup is enough.
        secBottomPanel = findViewById(R.id.secBottomPanel);
        secEmojiPan = (LinearLayout) findViewById(R.id.secEmojiPan);
        secAppPan = (LinearLayout) findViewById(R.id.secAppPan);

        // The palette fills secEmojiPan from myglobal.emoticons in a pane as wide as the screen
        // and half as tall. Every item shares onClickListener, which tells the items apart by
        // their view tags.
        MyEmoticonPallete pal = new MyEmoticonPallete(mCtx, secEmojiPan, myglobal.emoticons);
        pal.setPaneSize(myglobal.SCR_WIDTH, myglobal.SCR_WIDTH / 2);
        pal.initEmoticon(onClickListener);

        findViewById(R.id.btnPicture).setOnClickListener(onClickListener);
        findViewById(R.id.btnVideo).setOnClickListener(onClickListener);
        findViewById(R.id.btnNameCard).setOnClickListener(onClickListener);
        findViewById(R.id.btnPosition).setOnClickListener(onClickListener);
        findViewById(R.id.btnFile).setOnClickListener(onClickListener);

    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * Every layout pass is forwarded to the listener, whether or not the bounds changed.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        if (mOnChatBarListener != null) {
            mOnChatBarListener.onSizeChanged(changed, l, t, r, b);
        }
    }

    /**
     * GONE resets the bar through initMyView, which clears text and hides the keyboard and panel.
     * Any other value closes the bottom panel and opens the keyboard. Both branches dereference
     * inflated children, so the view must be inflated first.
     */
    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        if (visibility == View.GONE) {
            initMyView();
        } else {

            if (secBottomPanel.isShown()) {
                ivEmoji.setSelected(false);
                secBottomPanel.setVisibility(View.GONE);
            }
            etContent.requestFocus();
            Utils.showKeyboard(mCtx, etContent);
        }
    }

    /**
     * Focuses the field and asks Utils to show the keyboard; panel and mode state are left
     * unchanged.
     */
    public void startEdit() {
        etContent.requestFocus();
        Utils.showKeyboard(mCtx, etContent);
    }

    /**
     * Resets the bar to its base state: empty text, no keyboard, no bottom panel, and for
     * TYPE_CHATTING keyboard mode with the attachment button showing. Any exception, such as a
     * null view before inflation or after onDestory, silently skips the remaining steps.
     */
    public void initMyView() {
        try {
            ivEmoji.setSelected(false);
            // Clearing the text also fires the text watcher, which deselects send and, for
            // TYPE_CHATTING, swaps the attachment button back in.
            etContent.setText("");
            Utils.hideKeyboard(mCtx, etContent);
            tvSend.setSelected(false);
            secBottomPanel.setVisibility(View.GONE);
            if (type == TYPE_CHATTING) {
                tvSend.setVisibility(View.GONE);
                chatting_attach_btn.setVisibility(View.VISIBLE);
                chatting_mode_btn.setVisibility(View.VISIBLE);
                mChattingMode = CHATTING_MODE_KEYBORD;
                chatting_mode_btn.setImageResource(R.drawable.chatting_setmode_voice_btn);
                secEdit.setVisibility(View.VISIBLE);
                btnVoice.setVisibility(View.GONE);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Acts only in keyboard mode: it hides the keyboard and all bottom panes. In voice mode the
     * call does nothing.
     */
    public void dropChatView() {
        if (mChattingMode == CHATTING_MODE_KEYBORD) {
            Utils.hideKeyboard(mCtx, etContent);
            secBottomPanel.setVisibility(View.GONE);
            secAppPan.setVisibility(View.GONE);
            secEmojiPan.setVisibility(View.GONE);
            ivEmoji.setSelected(false);
        }
    }

    /**
     * The draft is saved before initMyView clears it, then written back with emoticon keys drawn
     * as images. The net effect closes the keyboard, panels and voice mode while keeping the typed
     * text.
     */
    public void dropMyView() {
        String preContent = etContent.getText().toString();

        initMyView();

        etContent.setText(
                SmileUtils.getSmiledText(mCtx,
                        preContent, etContent.getTextSize()), TextView.BufferType.SPANNABLE);
    }

    /**
     * One listener serves the emoji toggle, send, the five app buttons and every palette item.
     * After the switch, any clicked view that has a tag gets emoticon handling.
     */
    OnClickListener onClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                // Opens the emoji pane 30 ms after hiding the keyboard. Clicking while the pane is
                // already shown only re-selects the button and caret; it does not close the pane.
                case R.id.ivEmoji:
                    etContent.setCursorVisible(true);
                    ivEmoji.setSelected(true);
                    if (!secEmojiPan.isShown()) {
                        secEdit.setEnabled(true);
                        Utils.hideKeyboard(mCtx, etContent);
                        secBottomPanel.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                secBottomPanel.setVisibility(View.VISIBLE);
                                secAppPan.setVisibility(View.GONE);
                                secEmojiPan.setVisibility(View.VISIBLE);
                                if (mOnChatBarListener != null) {
                                    mOnChatBarListener.onChangeChatBarBottom(0);
                                }
                            }
                        }, 30);
                    }
                    break;
                // Sends only when tvSend is selected, that is when the text is non-blank. A blank
                // field returns at once and skips the tag handling below.
                case R.id.tvSend:
                    if (tvSend.isSelected()) {
                        if (type == TYPE_CHATTING) {
                            if (mOnChattingFuncListener != null) {
                                mOnChattingFuncListener.onTextSendRequest(etContent.getText().toString());
                            }
                        } else {
                            if (mOnChatBarListener != null) {
                                mOnChatBarListener.onSendText(etContent.getText().toString());
                            }
                        }

                        // Each listed type clears the text, and TYPE_DYNAMIC also resets the whole
                        // bar. A type value outside the five constants keeps the text after
                        // sending.
                        if (type == TYPE_DEF) {
                            etContent.setText("");
                        } else if (type == TYPE_SP
                                || type == Chatbar.TYPE_CHAT
                                || type == Chatbar.TYPE_CHATTING) {
                            etContent.setText("");
                        } else if (type == TYPE_DYNAMIC) {
                            etContent.setText("");
                            initMyView();
                        }
                        break;
                    }
                    return;
                // App panel buttons pass no data; the chatting listener decides what to gather and
                // send.
                case R.id.btnPicture:
                    if (mOnChattingFuncListener != null) {
                        mOnChattingFuncListener.OnImageSendRequest();
                    }
                    break;
                case R.id.btnVideo:
                    if (mOnChattingFuncListener != null) {
                        mOnChattingFuncListener.OnVideoSendRequest();
                    }
                    break;
                case R.id.btnPosition:
                    if (mOnChattingFuncListener != null) {
                        mOnChattingFuncListener.OnLocationSendRequest();
                    }
                    break;
                case R.id.btnNameCard:
                    if (mOnChattingFuncListener != null) {
                        mOnChattingFuncListener.OnCardSendRequest();
                    }
                    break;
                case R.id.btnFile:
                    if (mOnChattingFuncListener != null) {
                        mOnChattingFuncListener.OnFileSendRequest();
                    }
                    break;

                default:
                    break;
            }
            // Tagged views are palette items. The "emdt" tag deletes backwards. Any other tag is
            // an emoticon key, drawn as an image through SmileUtils.
            if (v.getTag() != null) {
                String tag = v.getTag().toString();
                String facetext = etContent.getText().toString();
                Spannable sb;
                if (tag.equals("emdt")) {
                    // An empty field makes delete do nothing, so setBackText never receives an
                    // empty string from here.
                    if (facetext.length() > 0) {
                        facetext = setBackText(facetext);
                        sb = SmileUtils.getSmiledText(mCtx, facetext, etContent.getTextSize());
                        etContent.setText(sb, TextView.BufferType.SPANNABLE);
                        etContent.setSelection(sb.length());
                    }
                } else {
                    sb = SmileUtils.getSmiledText(mCtx, tag, etContent.getTextSize());
                    etContent.append(sb);
                    // The key is always appended at the end regardless of the caret. The caret
                    // then moves to the end of the text.
                    etContent.setSelection(etContent.getText().length());
                }
            }
        }
    };

    // Removes a trailing 4-character emoticon key, otherwise the last character
    public String setBackText(String txt) {
        // Only keys exactly 4 characters long can be removed as one unit. For example, "abcde"
        // with no key match becomes "abcd", and a 3-character text skips the key check and loses
        // one character. The argument must be non-empty, because substring(0, -1) throws.
        int emoticons_len = myglobal.emoticons.length;
        int key_len = 4;
        boolean flg = false;
        if (txt.length() >= key_len) {
            String temptxt = txt.substring(txt.length() - key_len);
            // Scans every key in order until the first one equal to the last four characters. A
            // match removes all four at once.
            for (int i = 0; i < emoticons_len; i++) {
                if (myglobal.emoticons[i].equals(temptxt)) {
                    txt = txt.substring(0, txt.length() - key_len);
                    flg = true;
                    break;
                }
            }
        }
        if (!flg)
            txt = txt.substring(0, txt.length() - 1);
        return txt;
    }

    /**
     * The no-argument Handler binds to the Looper of the thread that constructs the view. Only a
     * bundle "type" of 502 triggers any work.
     */
    public Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            int type = msg.getData().getInt("type");
            msg.getData().getInt("state");
            msg.getData().getString("content");

            switch (type) {
                case 502:

                    String facetext = etContent.getText().toString();
                    // The caret index is read before setText, because setText replaces the
                    // content. The same index is then restored on the re-rendered text, which has
                    // the same length.
                    int pos = etContent.getSelectionStart();
                    Spannable sb;
                    if (facetext.length() > 0) {

                        sb = SmileUtils.getSmiledText(mCtx, facetext, etContent.getTextSize());
                        etContent.setText(sb, TextView.BufferType.SPANNABLE);
                        etContent.setSelection(pos);
                    }
                    break;

                default:
                    break;
            }
        }
    };

    /**
     * Callbacks for the non-chatting types, and for layout and bottom-panel changes in every type.
     */
    public interface OnChatBarListener {
        public abstract void onSendText(String content);

        public abstract void onChangeChatBarBottom(int height);

        public abstract void onChatBarClose();

        public abstract void onSizeChanged(boolean changed, int left, int top, int right, int bottom);
    }

    /**
     * Callbacks used by TYPE_CHATTING: a text send, five attachment kinds, and the four steps of
     * voice recording.
     */
    public interface OnChattingFuncListener {
        public abstract void onTextSendRequest(String content);

        public abstract void OnImageSendRequest();

        public abstract void OnVideoSendRequest();

        public abstract void OnCardSendRequest();

        public abstract void OnLocationSendRequest();

        public abstract void OnFileSendRequest();

        public abstract void OnVoiceRcdInitReuqest();

        public abstract void OnVoiceRcdStartRequest();

        public abstract void OnVoiceRcdStopRequest();

        public abstract void OnVoiceRcdCancelRequest();
    }

    /**
     * Covers every occurrence of every emoticon key in str with an ImageSpan. Each span uses the
     * drawable whose resource name equals the key, so each key must name a drawable in this
     * package. Each image is scaled to a square with side SCR_WIDTH times SCR_DENSITY over 15.
     */
    public SpannableStringBuilder getSendText(String str) {
        String pkgn = mCtx.getPackageName();
        SpannableStringBuilder style = new SpannableStringBuilder(str);
        char[] ss;
        String temp;
        Resources res = getResources();

        for (int num = 0; num < myglobal.emoticons.length; num++) {
            int currentIndex = 0;
            int strLength = 0;
            while (true) {
                temp = myglobal.emoticons[num];
                ss = temp.toCharArray();

                // Each search resumes at the previous match plus the key length, so matches never
                // overlap and the loop ends. For example, a 4-character key found at 0 makes the
                // next search start at 4. strLength starts at 0, so the first search begins at
                // index 0.
                currentIndex = str.indexOf(temp, currentIndex + strLength);
                if (currentIndex > -1) {
                    int id = res.getIdentifier(temp, "drawable", pkgn);

                    strLength = ss.length;

                    Bitmap bmSrc = BitmapFactory.decodeResource(res, id);
                    // For example, a width of 1080 and density 3.0 give 1080 × 3 / 15 = 216 pixels
                    // per side.
                    Bitmap bmDst = Bitmap.createScaledBitmap(bmSrc, (int) (myglobal.SCR_WIDTH * myglobal.SCR_DENSITY / 15.0f),
                            (int) (myglobal.SCR_WIDTH * myglobal.SCR_DENSITY / 15.0f), true);
                    style.setSpan(new ImageSpan(bmDst), currentIndex, currentIndex + strLength,
                            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                } else {
                    break;
                }
            }
        }
        return style;
    }

    /**
     * A release after a handled press is processed first. Otherwise checks run in order on every
     * touch event: under 10 MB free shows a toast, an event within
     * 300 ms of the stored timestamp is dropped and moves the timestamp forward, and unmounted
     * storage shows a toast. Only after all three pass is the action handled. It always returns
     * false.
     */
    private final View.OnTouchListener mOnVoiceRecTouchListener = new View.OnTouchListener() {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // A release after a handled press is checked before the storage checks. That way stop
            // or cancel still reaches the listener even if storage has since become short or
            // unmounted.
            if (event.getAction() == MotionEvent.ACTION_UP && mVoiceButtonTouched) {
                Log.w("voice", "up");
                resetVoiceRecordingButton();
            } else if (getAvailaleSize() < 10) {
                Utils.showToast("储存卡存储空间不足", mCtx);
            } else if (System.currentTimeMillis() - currentTimeMillis <= 300) {
                currentTimeMillis = System.currentTimeMillis();
            } else {
                if (!isExistExternalStore()) {
                    Utils.showToast("储存卡已拔出，语音功能将暂时不可用", mCtx);
                } else {
                    switch (event.getAction()) {
                        // A press marks the button as touched, asks the listener to prepare
                        // recording, and switches the button's background and label to the pressed
                        // look.
                        case MotionEvent.ACTION_DOWN:

                            mVoiceButtonTouched = true;

                            onPause();

                            if (mOnChattingFuncListener != null) {
                                mOnChattingFuncListener.OnVoiceRcdInitReuqest();
                            }

                            btnVoice.setBackgroundResource(R.drawable.round_3dp_dg_lg);
                            btnVoice.setText("松开 结束");
                            Log.w("voice", "down");
                            break;
                        // An UP only reaches here when no press was recorded, and it still resets
                        // the button and sends stop or cancel.
                        case MotionEvent.ACTION_UP:
                            Log.w("voice", "up");
                            resetVoiceRecordingButton();
                            break;
                        // The cancel state triggers when the finger leaves the button's left or
                        // right edge or rises more than 60 px above its top. For example, y = -70
                        // gives cancel and y = -30 gives normal. Nothing changes before the popup
                        // exists. resetVoiceRecordingButton later reads the cancel view's
                        // visibility to choose between cancel and stop.
                        case MotionEvent.ACTION_MOVE:
                            Log.w("voice", "move");
                            if (popupWindow != null) {
                                if (event.getX() <= 0 || event.getY() <= -CANCLE_DANSTANCE
                                        || event.getX() >= btnVoice.getWidth()) {
                                    mVoiceHintCancelText.setText("松开手指，取消发送");
                                    btnVoice.setText("松开手指，取消发送");
                                    mVoiceRcdHitCancelView.setVisibility(View.VISIBLE);
                                    mVoiceHintAnimArea.setVisibility(View.GONE);
                                } else {
                                    mVoiceHintCancelText.setText("手指上滑，取消发送");
                                    btnVoice.setText("松开 结束");
                                    mVoiceRcdHitCancelView.setVisibility(View.GONE);
                                    mVoiceHintAnimArea.setVisibility(View.VISIBLE);
                                }
                            }
                            break;
                    }
                }
            }
            return false;
        }
    };

    /**
     * Compared with MotionEvent coordinates, so it is in raw pixels, not dp.
     */
    private static final int CANCLE_DANSTANCE = 60;

    private void onPause() {

    }

    /**
     * Drops references and listeners so the bar holds no context or callbacks. After this most
     * methods hit null fields, and any exception inside is silently swallowed. etContent and
     * btnVoice stay assigned.
     */
    public void onDestory() {
        try {
            mCtx = null;
            myglobal = null;
            chatView = null;
            secBottomPanel = null;
            secEmojiPan = null;
            secAppPan = null;
            etContent.setOnTouchListener(null);
            etContent.setOnClickListener(null);
            etContent.removeTextChangedListener(mTextWatcher);
            tvSend.setOnClickListener(null);
            tvSend = null;
            ivEmoji.setOnClickListener(null);
            ivEmoji = null;
            chatting_mode_btn.setOnClickListener(null);
            chatting_mode_btn = null;
            chatting_attach_btn.setOnClickListener(null);
            chatting_attach_btn = null;
            secEdit = null;
            btnVoice.setOnClickListener(null);
            btnVoice.setOnTouchListener(null);
            popupWindow = null;
            mVoiceHintAnim = null;
            mVoiceHintCancelIcon = null;
            mVoiceHintCancelText = null;
            mVoiceNormalWording = null;
            mVoiceRcdHitCancelView = null;
            mVoiceHintRcding = null;
            mVoiceHintTooshort = null;
            mVoiceHintAnimArea = null;
            mVoiceHintLoading = null;
            mOnChatBarListener = null;
            mOnChattingFuncListener = null;
        } catch (Exception e) {
        }
    }

    /**
     * The popup and its child views are created lazily by the first showVoiceRecordWindow call.
     * showVoiceRecording and displayAmplitude use those views without null checks, so
     * showVoiceRecordWindow must run first.
     */
    private PopupWindow popupWindow;
    private ImageView mVoiceHintAnim;
    private ImageView mVoiceHintCancelIcon;
    private TextView mVoiceHintCancelText;
    private TextView mVoiceNormalWording;
    private View mVoiceRcdHitCancelView;
    private View mVoiceHintRcding;
    private View mVoiceHintTooshort;
    private View mVoiceHintAnimArea;
    private View mVoiceHintLoading;
    /**
     * Set on a handled press and cleared by resetVoiceRecordingButton and dismissPopuWindow. A
     * release counts as ending a recording only while this flag is set.
     */
    private boolean mVoiceButtonTouched;
    private TextWatcher mTextWatcher;

    /**
     * Timestamp used by the 300 ms drop check. It starts at 0, so the first event passes.
     */
    long currentTimeMillis = 0;

    // Available external storage space in MB
    public long getAvailaleSize() {
        File path = Environment.getExternalStorageDirectory(); // 取得sdcard文件路径
        // For example, 100000 free blocks of 4096 bytes give 409,600,000 bytes, which integer
        // division turns into 390 MB. Both values are widened to long before multiplying.
        StatFs stat = new StatFs(path.getPath());
        long blockSize = stat.getBlockSize();
        long availableBlocks = stat.getAvailableBlocks();
        return availableBlocks * blockSize / 1024 / 1024;
    }

    public static boolean isExistExternalStore() {
        // Only MEDIA_MOUNTED counts as present, so a read-only mount reports false.
        String stage = Environment.getExternalStorageState();
        return stage.equals(Environment.MEDIA_MOUNTED);
    }

    /**
     * The eight bounds form seven half-open bands, one for each ampIcon entry. This is why
     * ampValue[i + 1] is always in range.
     */
    private static final int[] ampValue = {
            0,
            15,
            30,
            45,
            60,
            75,
            90,
            100
    };
    private static final int[] ampIcon = {
            R.drawable.amp1,
            R.drawable.amp2,
            R.drawable.amp3,
            R.drawable.amp4,
            R.drawable.amp5,
            R.drawable.amp6,
            R.drawable.amp7
    };

    /**
     * Converts dp to pixels as densityDpi × size / 160, rounded. For example, 480 dpi and 50 give
     * 150.
     */
    private int getMetricsDensity(Context context, float size) {
        DisplayMetrics dm = new DisplayMetrics();
        WindowManager manager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        manager.getDefaultDisplay().getMetrics(dm);
        int density = Math.round(dm.densityDpi * size / 160.0f);
        return density;
    }

    /**
     * Places the popup based on the button's top. For example, with maxHeight 540 and popupHeight
     * 150, top 300 gives 450 < 540, so y stays -1 and nothing is shown. Top 1000 gives y = 150 +
     * 460 / 2 = 380. The views are still created in the hidden case.
     */
    public void showVoiceRecordWindow(int top) {
        Log.w("voice", "showVoiceRecordWindow");
        int maxHeight = Utils.convertDipToPixels(mCtx, 180);
        int popupHeight = getMetricsDensity(getContext(), 50);
        int y = -1;
        if ((top + popupHeight) < maxHeight) {
            y = -1;
        } else {
            y = popupHeight + (top - maxHeight) / 2;
        }
        // The popup is built once and reused, and it is non-focusable. Its child views are cached
        // in fields for the recording, amplitude and cancel updates.
        if (popupWindow == null) {
            popupWindow = new PopupWindow(View.inflate(getContext(), R.layout.voice_rcd_hint_window2, null),
                    LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, false);

            mVoiceHintAnim = (ImageView) popupWindow.getContentView().findViewById(R.id.voice_rcd_hint_anim);
            mVoiceHintAnimArea = (View) popupWindow.getContentView().findViewById(R.id.voice_rcd_hint_anim_area);
            mVoiceRcdHitCancelView = (View) popupWindow.getContentView()
                    .findViewById(R.id.voice_rcd_hint_cancel_area);
            mVoiceHintCancelText = (TextView) popupWindow.getContentView()
                    .findViewById(R.id.voice_rcd_hint_cancel_text);
            mVoiceHintCancelIcon = (ImageView) popupWindow.getContentView()
                    .findViewById(R.id.voice_rcd_hint_cancel_icon);
            mVoiceHintLoading = (View) popupWindow.getContentView().findViewById(R.id.voice_rcd_hint_loading);
            mVoiceHintRcding = (View) popupWindow.getContentView().findViewById(R.id.voice_rcd_hint_rcding);
            mVoiceHintTooshort = (View) popupWindow.getContentView().findViewById(R.id.voice_rcd_hint_tooshort);
            mVoiceNormalWording = (TextView) popupWindow.getContentView().findViewById(R.id.voice_rcd_normal_wording);
        }
        // The popup opens in its loading state; showVoiceRecording later switches it to the
        // recording state.
        if (y != -1) {
            mVoiceHintTooshort.setVisibility(View.GONE);
            mVoiceHintRcding.setVisibility(View.GONE);
            mVoiceHintLoading.setVisibility(View.VISIBLE);
            popupWindow.showAtLocation(this, Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, y);
        }
        Log.w("voice", "showVoiceRecordWindowEnd");
    }

    /**
     * Notifies the listener that recording starts, then swaps loading for recording only if the
     * loading view is currently visible on screen.
     */
    public void showVoiceRecording() {
        if (mOnChattingFuncListener != null) {
            mOnChattingFuncListener.OnVoiceRcdStartRequest();
        }
        if (mVoiceHintLoading.isShown()) {
            mVoiceHintLoading.setVisibility(View.GONE);
            mVoiceHintRcding.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Picks the band that contains the amplitude. For example, 50 falls in 45 ≤ 50 < 60, so i = 3
     * and the icon becomes amp4. Values below 0, or 100 and above, match no band and leave the
     * icon unchanged.
     */
    public void displayAmplitude(double amplitude) {
        Log.w("voice", "displayAmplitude");
        int i = 0;
        for (; i < ampIcon.length; i++) {
            if (amplitude >= ampValue[i] && amplitude < ampValue[i + 1]) {
                mVoiceHintAnim.setBackgroundResource(ampIcon[i]);
                if (amplitude == -1) {
                    if (popupWindow != null) {
                        popupWindow.dismiss();
                        mVoiceHintLoading.setVisibility(View.VISIBLE);
                        mVoiceHintRcding.setVisibility(View.GONE);
                        mVoiceHintTooshort.setVisibility(View.GONE);
                    }
                }
                break;
            }
        }
    }

    /**
     * Returns the button to idle. Then it reports cancel if the last move left the cancel view
     * visible, and stop otherwise.
     */
    private void resetVoiceRecordingButton() {
        mVoiceButtonTouched = false;
        btnVoice.setBackgroundResource(R.drawable.round_3dp_dg_w);
        btnVoice.setText("按住 说话");

        if (mVoiceRcdHitCancelView != null && mVoiceRcdHitCancelView.getVisibility() == View.VISIBLE) {
            if (mOnChattingFuncListener != null) {
                mOnChattingFuncListener.OnVoiceRcdCancelRequest();
            }
        } else {
            if (mOnChattingFuncListener != null) {
                mOnChattingFuncListener.OnVoiceRcdStopRequest();
            }
        }
    }

    /**
     * Restores the popup's default recording layout so the next showing starts clean. The button
     * is reset whether or not the popup was ever created.
     */
    public final void dismissPopuWindow() {
        if (popupWindow != null) {
            popupWindow.dismiss();
            mVoiceHintRcding.setVisibility(View.VISIBLE);
            mVoiceHintLoading.setVisibility(View.GONE);
            mVoiceHintTooshort.setVisibility(View.GONE);
            mVoiceRcdHitCancelView.setVisibility(View.GONE);
            mVoiceHintAnimArea.setVisibility(View.VISIBLE);
        }
        btnVoice.setBackgroundResource(R.drawable.round_3dp_dg_w);
        btnVoice.setText("按住 说话");
        mVoiceButtonTouched = false;
    }

    /**
     * Disables the button and shows the too-short state. After 500 ms it dismisses the popup and
     * re-enables the button. The local Handler binds to the calling thread's Looper, and any
     * exception in the delayed task is swallowed.
     */
    public synchronized void tooShortPopuWindow() {
        btnVoice.setEnabled(false);
        btnVoice.setBackgroundResource(R.drawable.round_3dp_dg_lg);
        if (popupWindow != null) {
            mVoiceHintTooshort.setVisibility(View.VISIBLE);
            mVoiceHintRcding.setVisibility(View.GONE);
            mVoiceHintLoading.setVisibility(View.GONE);
        }
        Handler handler = new Handler();
        Runnable r = new Runnable() {
            public void run() {
                try {
                    popupWindow.dismiss();
                    btnVoice.setBackgroundResource(R.drawable.round_3dp_dg_w);
                    btnVoice.setEnabled(true);
                } catch (Exception e) {
                }
            }
        };
        handler.postDelayed(r, 500);
    }
}
