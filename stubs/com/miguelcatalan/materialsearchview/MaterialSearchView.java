// Stand-in for the MaterialSearchView library (not served): a search bar, hidden until showSearch, with
// Back, an EditText (id searchTextView, which the app's resources declare), Voice and Clear. Each change
// of the text goes to onQueryTextChange, the keyboard's search action to onQueryTextSubmit.
package com.miguelcatalan.materialsearchview;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Process;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import java.util.ArrayList;

public class MaterialSearchView extends FrameLayout {

    public interface SearchViewListener {
        void onSearchViewShown();

        void onSearchViewClosed();
    }

    public interface OnQueryTextListener {
        boolean onQueryTextSubmit(String query);

        boolean onQueryTextChange(String newText);
    }

    private final EditText searchText;
    private final Button voiceButton;
    private boolean open;
    private boolean voiceSearch;
    private SearchViewListener searchViewListener;
    private OnQueryTextListener queryTextListener;

    public MaterialSearchView(Context context) {
        this(context, null);
    }

    public MaterialSearchView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LinearLayout bar = new LinearLayout(context);
        bar.setBackgroundColor(Color.WHITE);
        searchText = new EditText(context);
        searchText.setId(getResources().getIdentifier("searchTextView", "id", context.getPackageName()));
        searchText.setSingleLine(true);
        searchText.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        searchText.setHint("Search");
        voiceButton = new Button(context);
        voiceButton.setText("Voice");
        Button back = new Button(context);
        back.setText("Back");
        Button clear = new Button(context);
        clear.setText("Clear");
        bar.addView(back);
        bar.addView(searchText, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        bar.addView(voiceButton);
        bar.addView(clear);
        addView(bar, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        setVisibility(GONE);

        back.setOnClickListener(v -> closeSearch());
        clear.setOnClickListener(v -> searchText.setText(""));
        voiceButton.setOnClickListener(v -> listen());
        searchText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (queryTextListener != null) queryTextListener.onQueryTextChange(s.toString());
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        searchText.setOnEditorActionListener((v, actionId, event) -> {
            if (queryTextListener != null) queryTextListener.onQueryTextSubmit(searchText.getText().toString());
            keyboard().hideSoftInputFromWindow(getWindowToken(), 0);
            return true;
        });
    }

    public void setOnSearchViewListener(SearchViewListener listener) {
        searchViewListener = listener;
    }

    public void setOnQueryTextListener(OnQueryTextListener listener) {
        queryTextListener = listener;
    }

    /** Voice input needs a speech recognizer on the device and the microphone permission. */
    public void setVoiceSearch(boolean voiceSearch) {
        this.voiceSearch = voiceSearch;
    }

    public boolean isSearchOpen() {
        return open;
    }

    public void showSearch() {
        if (open) return;
        open = true;
        voiceButton.setVisibility(voiceSearch && SpeechRecognizer.isRecognitionAvailable(getContext())
                && getContext().checkPermission(Manifest.permission.RECORD_AUDIO, Process.myPid(), Process.myUid())
                == PackageManager.PERMISSION_GRANTED ? VISIBLE : GONE);
        setVisibility(VISIBLE);
        searchText.requestFocus();
        keyboard().showSoftInput(searchText, 0);
        if (searchViewListener != null) searchViewListener.onSearchViewShown();
    }

    /** Clears the query and hides the bar. */
    public void closeSearch() {
        if (!open) return;
        open = false;
        searchText.setText("");
        keyboard().hideSoftInputFromWindow(getWindowToken(), 0);
        setVisibility(GONE);
        if (searchViewListener != null) searchViewListener.onSearchViewClosed();
    }

    private InputMethodManager keyboard() {
        return (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
    }

    /** The first recognised phrase becomes the query. */
    private void listen() {
        final SpeechRecognizer recognizer = SpeechRecognizer.createSpeechRecognizer(getContext());
        recognizer.setRecognitionListener(new RecognitionListener() {
            @Override
            public void onResults(Bundle results) {
                ArrayList<String> phrases = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
                if (phrases != null && !phrases.isEmpty()) searchText.setText(phrases.get(0));
                recognizer.destroy();
            }

            @Override
            public void onError(int error) {
                recognizer.destroy();
            }

            @Override
            public void onReadyForSpeech(Bundle params) {
            }

            @Override
            public void onBeginningOfSpeech() {
            }

            @Override
            public void onRmsChanged(float rmsdB) {
            }

            @Override
            public void onBufferReceived(byte[] buffer) {
            }

            @Override
            public void onEndOfSpeech() {
            }

            @Override
            public void onPartialResults(Bundle partialResults) {
            }

            @Override
            public void onEvent(int eventType, Bundle params) {
            }
        });
        recognizer.startListening(new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
                .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM));
    }
}
