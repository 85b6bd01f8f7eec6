/*
 * Renders one SIP call as a card with the caller's name and photo, a call status line, a
 * chronometer, a security bar, call control buttons, a slide-to-answer control and an optional
 * remote video surface. setCallState is the entry point for each call update: it stores the
 * session, refreshes the name, state bar and timer, caches the session's fields and shows or hides
 * the video renderer. Clicks, a finished slide and menu selections all go through
 * dispatchTriggerEvent, which hands an integer action code and the current session to the
 * registered IOnCallActionTrigger. Caller details are looked up on a background thread and come
 * back through a static Handler that sets the photo and name. onLayout reads the stored conference
 * numbers to switch the header between a conference view and a single number.
 */
package com.midetor.midetorApp.ui.incall;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.view.menu.MenuItemImpl;
import android.support.v7.view.menu.MenuView;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Chronometer;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.midetor.midetorApp.R;
import com.midetor.midetorApp.api.GlobalClass;
import com.midetor.midetorApp.api.SipCallSession;
import com.midetor.midetorApp.api.SipConfigManager;
import com.midetor.midetorApp.api.SipUri;
import com.midetor.midetorApp.helper.ActionMenuPresenter;
import com.midetor.midetorApp.helper.ActionMenuView;
import com.midetor.midetorApp.helper.PrefManager;
import com.midetor.midetorApp.models.CallerInfo;
import com.midetor.midetorApp.service.SipService;
import com.midetor.midetorApp.ui.view.java.conferencecall.ManageConferenceCall;
import com.midetor.midetorApp.utils.ContactsAsyncHelper;
import com.midetor.midetorApp.utils.CustomDistribution;
import com.midetor.midetorApp.utils.ExtraPlugins;
import com.midetor.midetorApp.utils.Log;
import com.midetor.midetorApp.utils.PreferencesProviderWrapper;
import com.github.romychab.slidetounlock.ISlideChangeListener;
import com.github.romychab.slidetounlock.ISlideListener;
import com.github.romychab.slidetounlock.SlideLayout;
import com.github.romychab.slidetounlock.renderers.TranslateRenderer;
import com.github.romychab.slidetounlock.sliders.HorizontalSlider;
import com.google.gson.Gson;
import com.pkmmte.view.CircularImageView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.webrtc.videoengine.ViERenderer;

/**
 * Custom view to represent current call on in call screen
 * 
 */
public class InCallCard extends FrameLayout implements View.OnClickListener, MenuBuilder.Callback, ISlideListener {

	private final static String THIS_FILE = "InCallCard";
	@SuppressWarnings("unused")
	private static float minRatio = .5f;
	@SuppressWarnings("unused")
	private static float maxRatio = 1.25f;

	private static float minButtonRatio = .75f;
	/**
	 * Menu inflated from in_call_card_menu. updateQuickActions toggles its items and adds plugin
	 * entries under group controls, and selections reach onMenuItemSelected because this card is
	 * its callback.
	 */
	private MenuBuilder btnMenuBuilder;
	private ImageView in_call_bg;
	private CircularImageView photo;
	private TextView remoteName, remoteSipAddress;
	private Chronometer elapsedTime;
	private TextView callStatusText;
	private ViewGroup callSecureBar, endCallBar;
	private TextView callSecureText;
	private RelativeLayout endButton, decline;
	private SlideLayout pickupCall;
	private TextView txt_text_sliding;
	/**
	 * Last remote contact shown. updateRemoteName compares against it case-insensitively, so the
	 * name refresh and background lookup run only when the contact changes.
	 */
	private String cachedRemoteUri = "";
	/**
	 * Snapshot of the last session's fields: written at the end of setCallState and put back to
	 * these defaults for a null session. updateQuickActions compares the live session with all
	 * eight values and returns early when every one matches.
	 */
	private int cachedInvState = -1;
	private int cachedMediaState = 4;
	private boolean cachedCanRecord = false, cachedIsRecording = false;
	private boolean cachedIsHold = false, cachedVideo = false;
	private boolean cachedZrtpActive, cachedZrtpVerified;
	/**
	 * True only while the renderer is shown for a video call. The listener is told hasVideo &&
	 * canVideo, and canVideo is read once from the use_video preference in the constructor.
	 */
	private boolean hasVideo = false;
	private boolean canVideo = false;
	/**
	 * One static handler serves every card; each message carries its target card, so a lookup
	 * result reaches the card that asked for it.
	 */
	private static final Handler userHandler = new ContactLoadedHandler();

	private static final int LOAD_CALLER_INFO = 0;

	private SipCallSession callInfo;
	private IOnCallActionTrigger onTriggerListener;
	private SurfaceView renderView;
	private PreferencesProviderWrapper prefs;
	private LinearLayout inCallCardControls;

	/**
	 * Set by a finished slide and cleared by decline. While it is true, updateCallStateBar keeps
	 * the answer slider and decline button invisible for an incoming call that is still
	 * unconfirmed.
	 */
	boolean callPicked = false;
	Boolean resetRecordIcons = true;
	Context context;
	PrefManager pref;
	ImageView nextIm;

	/**
	 * Refreshed from the support_multiple_calls setting on every layout pass; it gates the
	 * conference header and the delayed postLayout run.
	 */
	boolean supportMultipleCalls = false;
	/**
	 * Activity plugins found for the HANDLE_CALL_PLUGIN action. updateQuickActions turns the ones
	 * that match the call's state and direction into menu items.
	 */
	private Map<String, ExtraPlugins.DynActivityPlugin> incallPlugins;

	public InCallCard(Context context, AttributeSet attrs) {
		super(context, attrs);

		// Inflates with attachToRoot true, so every findViewById below finds this card's own
		// children. It must run before any lookup.
		LayoutInflater.from(context).inflate(R.layout.in_call_card, this, true);
		pickupCall = (SlideLayout) findViewById(R.id.pickupcall);
		txt_text_sliding = (TextView) findViewById(R.id.txt_text_sliding);
		inCallCardControls = (LinearLayout) findViewById(R.id.inCallCardControls);
		prefs = new PreferencesProviderWrapper(context);
		canVideo = prefs.getPreferenceBooleanValue("use_video");
		// Uses getContext(), not the context field, which is assigned only on the next line.
		initControllerView();
		this.context = context;

		// Opens conference management. onLayout decides whether it is visible.
		nextIm = (ImageView) findViewById(R.id.nextIm);
		nextIm.setOnClickListener(this);
		incallPlugins = ExtraPlugins.getDynActivityPlugins(context,
				"com.midetor.midetorApp.sipcall.action.HANDLE_CALL_PLUGIN");
	}

	/**
	 * Load needed internal view references.
	 */
	private void initControllerView() {

		in_call_bg = (ImageView) findViewById(R.id.in_call_bg);
		photo = (CircularImageView) findViewById(R.id.contact_photo);
		remoteName = (TextView) findViewById(R.id.contact_name_display_name);
		remoteSipAddress = (TextView) findViewById(R.id.contact_name_sip_address);
		elapsedTime = (Chronometer) findViewById(R.id.elapsedTime);
		callStatusText = (TextView) findViewById(R.id.call_status_text);
		callSecureBar = (ViewGroup) findViewById(R.id.call_secure_bar);
		callSecureText = (TextView) findViewById(R.id.call_secure_text);

		endCallBar = (ViewGroup) findViewById(R.id.end_call_bar);
		endButton = (RelativeLayout) findViewById(R.id.endButton);

		decline = (RelativeLayout) findViewById(R.id.img_decline);
		endButton.setOnClickListener(this);
		decline.setOnClickListener(this);
		// Subclass that gives every menu item view the compound-button background as the view is
		// bound.
		ActionMenuPresenter mActionMenuPresenter = new ActionMenuPresenter(getContext()) {
			@Override
			public void bindItemView(MenuItemImpl item, MenuView.ItemView itemView) {
				super.bindItemView(item, itemView);
				((View) itemView).setBackgroundResource(R.drawable.btn_compound_background);
			}
		};
		mActionMenuPresenter.setReserveOverflow(true);
		// Caps the menu at the full screen width, strictly, and at 20 items, with room kept for an
		// overflow entry.
		mActionMenuPresenter.setWidthLimit(getContext().getResources().getDisplayMetrics().widthPixels, true);
		mActionMenuPresenter.setItemLimit(20);
		btnMenuBuilder = new MenuBuilder(getContext());
		// Routes selections from this menu to onMenuItemSelected.
		btnMenuBuilder.setCallback(this);
		MenuInflater inflater = new MenuInflater(getContext());
		inflater.inflate(R.menu.in_call_card_menu, btnMenuBuilder);
		// The presenter is attached after inflation. The view it builds for this parent is cast to
		// the helper ActionMenuView so its background can be set.
		btnMenuBuilder.addMenuPresenter(mActionMenuPresenter);
		((ActionMenuView) mActionMenuPresenter.getMenuView(this)).setBackgroundResource(R.drawable.abs__ab_bottom_transparent_dark_holo);
		// Starts in the not-incoming styling: record and hold get the dimmed label colour and
		// alternate icons until setCallState restyles them.
		initCallCardControls(false);
		pickupCall.setVisibility(View.VISIBLE);
		pickupCall.setRenderer(new TranslateRenderer());
		pickupCall.setSlider(new HorizontalSlider());
		pickupCall.setChildId(R.id.slide_child);
		pickupCall.setThreshold(0.9f);
		// Completion is reported through onSlideFinished, which shares onSlideDone with the
		// ISlideListener path.
		pickupCall.addSlideChangeListener(new ISlideChangeListener() {

			@Override
			public void onSlideStart(SlideLayout slider) {

			}

			// The hint alpha is 1 - percentage: at 0.25 of the slide it is 0.75 opaque, at 1.0
			// fully transparent.
			@Override
			public void onSlideChanged(SlideLayout slider, float percentage) {
				// Fade the hint text out while sliding
				txt_text_sliding.setAlpha(1 - percentage);

			}

			@Override
			public void onSlideFinished(SlideLayout slider, boolean done) {
				onSlideDone(slider, done);

			}
		});

	}

	@Override
	public void onSlideDone(SlideLayout slider, boolean done) {
		// Only a completed slide answers. An abandoned slide leaves the slider and decline button
		// as they were.
		if (done) {
			callPicked = true;
			pickupCall.setVisibility(GONE);
			slider.setVisibility(GONE);
			decline.setVisibility(GONE);
			// Code 2, the same code the takeCallButton menu item sends.
			dispatchTriggerEvent(2);
		}
	}

	/**
	 * Looks up the seven control buttons, their containers and their labels inside
	 * inCallCardControls, clears every checked state and routes each button's clicks to onClick.
	 * isComingCallState false selects the dimmed record and hold styling.
	 */
	public void initCallCardControls(boolean isComingCallState) {

		xferButton = (InCallCheckableImageView) inCallCardControls.findViewById(R.id.xferCallButton);
		holdButton = (InCallCheckableImageView) inCallCardControls.findViewById(R.id.holdCallButton);
		recordButton = (InCallCheckableImageView) inCallCardControls.findViewById(R.id.recordCallButton);
		dtmfButton = (InCallCheckableImageView) inCallCardControls.findViewById(R.id.dtmfCallButton);
		speakerButton = (InCallCheckableImageView) inCallCardControls.findViewById(R.id.speaker);
		muteButton = (InCallCheckableImageView) inCallCardControls.findViewById(R.id.muteButton);
		addcallButton = (InCallCheckableImageView) inCallCardControls.findViewById(R.id.addCallButton);

		llXfer = (RelativeLayout) inCallCardControls.findViewById(R.id.llXferCallButton);
		llHold = (LinearLayout) inCallCardControls.findViewById(R.id.llholdCallButton);
		llRecord = (RelativeLayout) inCallCardControls.findViewById(R.id.llRecordCall);
		llDTMF = (RelativeLayout) inCallCardControls.findViewById(R.id.llDtmfCall);
		llSpeaker = (RelativeLayout) inCallCardControls.findViewById(R.id.llSpeaker);
		llMute = (RelativeLayout) inCallCardControls.findViewById(R.id.llMute);
		llAddCall = (RelativeLayout) inCallCardControls.findViewById(R.id.llAddCall);

		txtxferCallButton = (TextView) inCallCardControls.findViewById(R.id.txtxferCallButton);
		txthold = (TextView) inCallCardControls.findViewById(R.id.txthold);
		txtRecord = (TextView) inCallCardControls.findViewById(R.id.txtRecord);
		txtdtmf = (TextView) inCallCardControls.findViewById(R.id.txtdtmf);
		txtSpeaker = (TextView) inCallCardControls.findViewById(R.id.txtSpeaker);
		txtmute = (TextView) inCallCardControls.findViewById(R.id.txtmute);
		txtAddcall = (TextView) inCallCardControls.findViewById(R.id.txtAddcall);
		if (isComingCallState == false) {
			txtRecord.setTextColor(getResources().getColor(R.color.white_blur));
			txthold.setTextColor(getResources().getColor(R.color.white_blur));
			recordButton.setImageResource(R.drawable.written_call_record_stop_2);
			holdButton.setImageResource(R.drawable.written_call_hold_2);
		}

		// A re-init therefore always starts with every toggle unchecked, whatever state the
		// buttons were in.
		xferButton.setChecked(false);
		holdButton.setChecked(false);
		recordButton.setChecked(false);
		dtmfButton.setChecked(false);
		speakerButton.setChecked(false);
		muteButton.setChecked(false);
		addcallButton.setChecked(false);

		xferButton.setOnClickListener(this);
		holdButton.setOnClickListener(this);
		recordButton.setOnClickListener(this);
		dtmfButton.setOnClickListener(this);
		speakerButton.setOnClickListener(this);
		muteButton.setOnClickListener(this);
		addcallButton.setOnClickListener(this);
	}

	RelativeLayout llXfer, llRecord, llMute, llDTMF, llSpeaker, llAddCall;
	LinearLayout llHold;

	InCallCheckableImageView xferButton;
	InCallCheckableImageView holdButton;
	InCallCheckableImageView recordButton;
	InCallCheckableImageView dtmfButton;
	InCallCheckableImageView speakerButton;
	InCallCheckableImageView addcallButton;
	InCallCheckableImageView muteButton;

	TextView txtxferCallButton, txthold, txtRecord, txtdtmf, txtSpeaker, txtmute, txtAddcall;

	private boolean added = false;
	private final Handler handler = new Handler();
	/**
	 * Forces call_card_container to fill the card. onLayout posts it 100 ms after each layout pass
	 * when multiple calls are supported.
	 */
	private final Runnable postLayout = new Runnable() {
		public void run() {
			float width = (float) InCallCard.this.getWidth();
			float height = (float) InCallCard.this.getHeight();
			View containerView = InCallCard.this.findViewById(R.id.call_card_container);
			ViewGroup.LayoutParams containerParams = containerView.getLayoutParams();
			containerParams.height = android.view.ViewGroup.LayoutParams.MATCH_PARENT;
			containerParams.width = android.view.ViewGroup.LayoutParams.MATCH_PARENT;
			containerView.setLayoutParams(containerParams);
		}
	};

	private void updateMenuView() {
		int width = getWidth();
		if (width <= 0) {
			width = getResources().getDisplayMetrics().widthPixels;
		}
		@SuppressWarnings("unused")
		int h = width - 100;

		if (!added) {
			@SuppressWarnings("unused")
			LayoutParams btnMenuParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			added = true;
		}
	}

	/**
	 * Set the call info to be displayed in this card
	 * 
	 * @param aCallInfo
	 *            the call info we want to use for this card
	 */
	public synchronized void setCallState(SipCallSession aCallInfo) {
		// Stored first, because updateRemoteName, updateCallStateBar and updateElapsedTimer all
		// read the field rather than the argument.
		callInfo = aCallInfo;
		// Hidden on every update. updateCallStateBar shows them again only for an unconfirmed
		// incoming call that has not been picked.
		pickupCall.setVisibility(GONE);
		decline.setVisibility(GONE);
		// A null session only stops the timer and resets the caches to their field defaults. The
		// name, status text and video surface stay as they were.
		if (callInfo == null) {
			updateElapsedTimer();
			cachedInvState = -1;
			cachedMediaState = 4;
			cachedCanRecord = false;
			cachedIsRecording = false;
			cachedIsHold = false;
			cachedVideo = false;
			cachedZrtpActive = false;
			cachedZrtpVerified = false;
		} else {
			Log.d(THIS_FILE, "Set call state : " + callInfo.getCallState());

			// These run before the caches below are refreshed, so during them the cached fields
			// still describe the previous update.
			updateRemoteName();
			updateCallStateBar();
			updateElapsedTimer();

			cachedInvState = callInfo.getCallState();
			cachedMediaState = callInfo.getMediaStatus();
			cachedCanRecord = callInfo.canRecord();
			cachedIsRecording = callInfo.isRecording();
			cachedIsHold = callInfo.isLocalHeld();
			cachedVideo = callInfo.mediaHasVideo();
			cachedZrtpActive = callInfo.getHasZrtp();
			cachedZrtpVerified = callInfo.isZrtpSASVerified();
			// Runs only when video was enabled at construction. Otherwise hasVideo keeps its last
			// value, false unless set here, and the listener gets false.
			if (canVideo) {
				// The renderer is created at most once per card; later states without video only
				// hide it and show the photo again, and video coming back shows it again.
				if (callInfo.getCallId() >= 0 && cachedVideo) {
					if (renderView == null) {
						// The renderer goes in at index 0 of the container, under its other
						// children, in place of the hidden photo.
						renderView = ViERenderer.CreateRenderer(getContext(), true);
						photo.setVisibility(GONE);
						RelativeLayout container = (RelativeLayout) findViewById(R.id.call_card_container);
						// -1 by -1 is MATCH_PARENT in both directions.
						RelativeLayout.LayoutParams renderLayout = new RelativeLayout.LayoutParams(-1, -1);
						renderLayout.addRule(RelativeLayout.ALIGN_LEFT, -1);
						renderLayout.addRule(RelativeLayout.ALIGN_RIGHT, -1);
						renderLayout.addRule(RelativeLayout.ALIGN_TOP, -1);
						renderView.setLayoutParams(renderLayout);
						container.addView(renderView, 0);
						Log.d(THIS_FILE, "Render window added");
						// Binds the surface to this call id in SipService. terminate later passes
						// null for the same id.
						SipService.setVideoWindow(callInfo.getCallId(), renderView, false);
						// After the first video frame surface is added, the end call bar shrinks
						// to wrap its content.
						View surfaceContainer = findViewById(R.id.end_call_bar);
						ViewGroup.LayoutParams containerParams = surfaceContainer.getLayoutParams();
						containerParams.height = LayoutParams.WRAP_CONTENT;
						surfaceContainer.setLayoutParams(containerParams);
					} else {
						renderView.setVisibility(VISIBLE);
						photo.setVisibility(GONE);
					}
					hasVideo = true;
				} else {
					if (renderView != null) {
						renderView.setVisibility(GONE);
						photo.setVisibility(VISIBLE);
					}
					hasVideo = false;
				}
			}
			// Called on every non-null update, so the listener can follow video turning on and
			// off.
			if (onTriggerListener != null) {
				onTriggerListener.onDisplayVideo(hasVideo && canVideo);
			}

			// Restyles labels and icons to white for an ongoing or incoming call. Record and hold
			// are handled separately.
			if (callInfo.isOngoing() || callInfo.isIncoming()) {
				txtxferCallButton.setTextColor(getResources().getColor(R.color.white));
				txtAddcall.setTextColor(getResources().getColor(R.color.white));
				txtdtmf.setTextColor(getResources().getColor(R.color.white));
				txtmute.setTextColor(getResources().getColor(R.color.white));
				muteButton.setImageResource(R.drawable.written_mute_icon);
				dtmfButton.setImageResource(R.drawable.written_white_keypad);
				addcallButton.setImageResource(R.drawable.written_addcall_icon);
				xferButton.setImageResource(R.drawable.written_call_transfer);
				// resetRecordIcons goes false on the first record tap, after which state updates no longer
				// reset the record and hold icons.
				if (resetRecordIcons) {
					txtRecord.setTextColor(getResources().getColor(R.color.white));
					txthold.setTextColor(getResources().getColor(R.color.white));
					recordButton.setImageResource(R.drawable.written_call_record_stop);
					holdButton.setImageResource(R.drawable.written_call_hold);
					System.out.println("Recording::ONGOING");
				}
			}
		}

	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {

		// Runs on every layout pass, so the config read, preference read and JSON parse repeat
		// with each layout.
		supportMultipleCalls = SipConfigManager.getPreferenceBooleanValue(context, "support_multiple_calls",
				false);
		PrefManager pref = new PrefManager(context);
		String manageConferenceNum = pref.getManageConferenceContact(context);
		GlobalClass.getInstance();
		// The stored value is a JSON string array. With two or more numbers and multiple-call
		// support, the header reads Conference Call and the next button shows. With exactly one
		// number, that number fills the SIP address line. With none, only the next button is
		// hidden.
		if (manageConferenceNum != null) {
			Gson gson = new Gson();
			String[] conferenceNumbers = gson.fromJson(manageConferenceNum, String[].class);
			if (conferenceNumbers.length > 1) {
				if (supportMultipleCalls) {
					nextIm.setVisibility(View.VISIBLE);
					remoteName.setText("Conference Call");
					remoteSipAddress.setText("");
					remoteSipAddress.setVisibility(View.INVISIBLE);

				}
			} else {
				nextIm.setVisibility(View.GONE);
				if (conferenceNumbers.length > 0) {
					String callerId = conferenceNumbers[0];
					remoteSipAddress.setVisibility(View.VISIBLE);
					remoteSipAddress.setText(callerId);
				}
			}
		}

		// The delayed runnable resizes the container after this layout pass; super.onLayout still
		// runs right away.
		if (supportMultipleCalls) {
			handler.postDelayed(postLayout, 100);
		}
		super.onLayout(changed, left, top, right, bottom);

	}

	/**
	 * Needs a non-null callInfo. This method never writes the caches, so whether it rebuilds
	 * depends on setCallState having refreshed them. For example, if only isRecording changed from
	 * false to true, the check fails and the record item is retitled stop_recording.
	 */
	private void updateQuickActions() {
		if (cachedInvState == callInfo.getCallState() && cachedMediaState == callInfo.getMediaStatus()
				&& cachedIsRecording == callInfo.isRecording() && cachedCanRecord == callInfo.canRecord()
				&& cachedIsHold == callInfo.isLocalHeld() && cachedVideo == callInfo.mediaHasVideo()
				&& cachedZrtpActive == callInfo.getHasZrtp() && cachedZrtpVerified == callInfo.isZrtpSASVerified()) {
			Log.d(THIS_FILE, "Nothing changed, ignore this update");
			return;
		}

		// Incoming call
		if (callInfo.isBeforeConfirmed() && callInfo.isIncoming()) {

		}

		// Take, don't-take, decline and terminate items are always hidden here. The card's own
		// buttons and the slider cover those actions.
		btnMenuBuilder.findItem(R.id.takeCallButton).setVisible(false);
		btnMenuBuilder.findItem(R.id.dontTakeCallButton).setVisible(false);
		btnMenuBuilder.findItem(R.id.declineCallButton).setVisible(false);

		btnMenuBuilder.findItem(R.id.terminateCallButton).setVisible(false);
		// Transfer and hold items appear only once the call is confirmed and before it has ended.
		boolean showActions = true;
		if (callInfo.isAfterEnded()) {
			showActions = false;
		} else if (callInfo.isBeforeConfirmed()) {
			showActions = false;
		}

		btnMenuBuilder.findItem(R.id.xferCallButton).setVisible(showActions);
		btnMenuBuilder.findItem(R.id.transferCallButton).setVisible(false);

		MenuItem holdItem = btnMenuBuilder.findItem(R.id.holdCallButton).setVisible(showActions);

		// The title follows the local hold state; both branches load the resume icon.
		holdItem.setTitle(callInfo.isLocalHeld() ? R.string.resume_call : R.string.hold_call)
				.setIcon(callInfo.isLocalHeld() ? getResources().getDrawable(R.drawable.written_call_resume) : getResources().getDrawable(R.drawable.written_call_resume));

		btnMenuBuilder.findItem(R.id.videoCallButton).setVisible(false);

		// DTMF needs an active call with media status 1 or 3; an active call with status 2 hides
		// it.
		showActions = callInfo.isActive();
		// Media status 1 or 3
		showActions &= (callInfo.getMediaStatus() == 1)
				|| (callInfo.getMediaStatus() == 3);
		btnMenuBuilder.findItem(R.id.dtmfCallButton).setVisible(showActions);

		btnMenuBuilder.findItem(R.id.detailedDisplayCallButton).setVisible(false);

		// Record shows when the distribution supports recording and the call is recording or can
		// record, and never after the call ends. Its title and icon follow isRecording.
		showActions = CustomDistribution.supportCallRecord();
		showActions &= (callInfo.isRecording() || callInfo.canRecord());

		if (callInfo.isAfterEnded()) {
			showActions = false;
		}
		btnMenuBuilder.findItem(R.id.recordCallButton).setVisible(showActions)
				.setTitle(callInfo.isRecording() ? R.string.stop_recording : R.string.record)
				.setIcon(callInfo.isRecording() ? getResources().getDrawable(R.drawable.written_call_record_stop) : getResources().getDrawable(R.drawable.written_call_record_start));

		// The ZRTP item shows while ZRTP is present and the call has not ended. Its title offers
		// revoke if the SAS is verified and trust otherwise.
		showActions = callInfo.getHasZrtp() && !callInfo.isAfterEnded();

		btnMenuBuilder.findItem(R.id.zrtpAcceptance).setVisible(showActions)
				.setTitle(callInfo.isZrtpSASVerified() ? R.string.zrtp_revoke_trusted_remote : R.string.zrtp_trust_remote);

		// Clearing the group first keeps repeated rebuilds from stacking duplicate plugin items.
		btnMenuBuilder.removeGroup(R.id.controls);
		for (ExtraPlugins.DynActivityPlugin callPlugin : incallPlugins.values()) {
			// Missing meta-data defaults to states 3 through 5 and way 3, which sets both
			// direction bits. For example, way 2 on an incoming call gives 2 & 1 == 0, so that
			// plugin is skipped.
			int minState = callPlugin.getMetaDataInt("com.midetor.midetorApp.sipcall.MIN_STATE", 3);
			int maxState = callPlugin.getMetaDataInt("com.midetor.midetorApp.sipcall.MAX_STATE", 5);
			int way = callPlugin.getMetaDataInt("com.midetor.midetorApp.sipcall.CALL_WAY", 3);
			Log.d(THIS_FILE, "Can add plugin ? " + minState + ", " + maxState + ", " + way);

			if (callInfo.getCallState() >= minState && callInfo.getCallState() <= maxState) {
				// Bit 1 allows incoming calls, bit 2 outgoing calls
				if (callInfo.isIncoming() && (way & 1) == 0) {
					continue;
				}
				if (!callInfo.isIncoming() && (way & 2) == 0) {
					continue;
				}
				MenuItem pluginMenu = btnMenuBuilder.add(R.id.controls, 0, 0, callPlugin.getName());
				Intent it = callPlugin.getIntent();
				// The plugin's intent carries a new SipCallSession built from callInfo under the
				// call_info extra.
				it.putExtra("call_info", new SipCallSession(callInfo));
				pluginMenu.setIntent(it);
			}
		}

	}

	@Override
	public void onClick(View v) {
		// Every branch except speaker reads callInfo, so setCallState must have supplied a
		// non-null session before those buttons are tapped.
		int id = v.getId();

		// Decline acts only on an unconfirmed incoming call. It hides the end bar, clears
		// callPicked and sends code 4, the code of the declineCallButton menu item.
		if (id == R.id.img_decline) {
			if (callInfo.isBeforeConfirmed() && callInfo.isIncoming()) {
				endCallBar.setVisibility(GONE);
				callPicked = false;
				dispatchTriggerEvent(4);

			}

		} else if (id == R.id.endButton) {
			// For an unconfirmed incoming call the end button sends 4, like decline. Otherwise,
			// unless the call has ended, it hides the controls and end bar and sends 1, the
			// terminateCallButton code.
			if (callInfo.isBeforeConfirmed() && callInfo.isIncoming()) {
				dispatchTriggerEvent(4);
			} else {
				if (!callInfo.isAfterEnded()) {
					inCallCardControls.setVisibility(GONE);
					endCallBar.setVisibility(GONE);
					// Call terminate
					dispatchTriggerEvent(1);
				}
			}
		} else if (id == R.id.xferCallButton) {

			if (callInfo.isIncoming() || callInfo.isOngoing()) {
				dispatchTriggerEvent(15);
			}

		} else if (id == R.id.holdCallButton) {
			if (callInfo.isIncoming() || callInfo.isOngoing()) {
				holdButton.toggle();
				// The icon is chosen from the hold state read before code 12 is dispatched, so it
				// reflects the state from before the listener acts.
				if (callInfo.isLocalHeld()) {
					holdButton.setImageResource(R.drawable.written_call_hold);
				} else {
					holdButton.setImageResource(R.drawable.written_call_resume);
				}
				dispatchTriggerEvent(12);
			}

		} else if (id == R.id.recordCallButton) {
			// The first tap clears resetRecordIcons, so later setCallState calls stop resetting
			// the record and hold icons. If the call is recording, the stop icon is shown and code
			// 18 is sent; otherwise the start icon is shown and code 17 is sent.
			if (callInfo.isIncoming() || callInfo.isOngoing()) {
				recordButton.toggle();
				resetRecordIcons = false;
				if (callInfo.isRecording()) {
					System.out.println("Recording::ON");
					txtRecord.setTextColor(getResources().getColor(R.color.white));
					recordButton.setImageResource(R.drawable.written_call_record_stop);
				} else {
					System.out.println("Recording::OFF");
					txtRecord.setTextColor(getResources().getColor(R.color.white));
					recordButton.setImageResource(R.drawable.written_call_record_start);
				}
				dispatchTriggerEvent(callInfo.isRecording() ? 18 : 17);
			}

		} else if (id == R.id.dtmfCallButton) {
			if (callInfo.isIncoming() || callInfo.isOngoing()) {
				dtmfButton.toggle();
				dispatchTriggerEvent(19);
			}

		} else if (id == R.id.speaker) {
			// Not gated on the call state. The checked state after toggle picks code 9 when on and
			// 10 when off.
			speakerButton.toggle();
			if (speakerButton.isChecked()) {
				dispatchTriggerEvent(9);
				txtSpeaker.setTextColor(getResources().getColor(R.color.white));
				speakerButton.setImageResource(R.drawable.written_speaker);
				llSpeaker.setBackgroundColor(getResources().getColor(android.R.color.transparent));

			} else {
				dispatchTriggerEvent(10);
				txtSpeaker.setTextColor(getResources().getColor(R.color.white));
				speakerButton.setImageResource(R.drawable.written_speaker_off);
				llSpeaker.setBackgroundColor(getResources().getColor(android.R.color.transparent));

			}

		} else if (id == R.id.muteButton) {
			if (callInfo.isIncoming() || callInfo.isOngoing()) {
				// The checked state after toggle picks code 5 with the mute icon, or code 6 with
				// the unmute icon.
				muteButton.toggle();
				if (muteButton.isChecked()) {
					dispatchTriggerEvent(5);
					txtmute.setTextColor(getResources().getColor(R.color.white));
					muteButton.setImageResource(R.drawable.written_mute_icon);
					llMute.setBackgroundColor(getResources().getColor(android.R.color.transparent));
				} else {
					dispatchTriggerEvent(6);
					txtmute.setTextColor(getResources().getColor(R.color.white));
					muteButton.setImageResource(R.drawable.written_unmute_icon);
					llMute.setBackgroundColor(getResources().getColor(android.R.color.transparent));

				}
			}

		} else if (id == R.id.addCallButton) {

			if (callInfo.isIncoming() || callInfo.isOngoing()) {
				dispatchTriggerEvent(14);
			}

		} else if (id == R.id.nextIm) {

			// Uses the pref field assigned in updateRemoteName, not the local created in onLayout.
			// It sends the call id and the stored conference JSON string to ManageConferenceCall.
			String conferenceContact = pref.getManageConferenceContact(context).toString();
			Intent newIntent = new Intent(context, ManageConferenceCall.class);
			newIntent.putExtra("callId", callInfo.getCallId());
			newIntent.putExtra("contactArray", conferenceContact);
			context.startActivity(newIntent);
		}

	}

	public void updateHoldButton() {
		// The background is cleared to transparent, then set to the hold drawable while held and
		// the resume drawable otherwise.
		holdButton.setBackgroundResource(R.drawable.transparent);
		if (callInfo.isLocalHeld()) {
			holdButton.setBackgroundResource(R.drawable.written_call_hold);
		} else {
			holdButton.setBackgroundResource(R.drawable.written_call_resume);
		}

	}

	/**
	 * Update text of the call state bar depending on internal call state.
	 */
	private void updateCallStateBar() {

		// -1 means no status text, and the status line then fades out. The branches are ordered so
		// an ended call wins over hold, and hold wins over an unconfirmed call.
		int stateText = -1;

		if (callInfo.isAfterEnded()) {
			stateText = R.string.call_state_disconnected;
			inCallCardControls.setVisibility(GONE);
		} else if (callInfo.isLocalHeld() || callInfo.isRemoteHeld()) {
			stateText = R.string.on_hold;
			pickupCall.setVisibility(View.GONE);
			decline.setVisibility(View.GONE);

		} else if (callInfo.isBeforeConfirmed()) {
			if (callInfo.isIncoming()) {
				stateText = R.string.call_state_calling;
				endCallBar.setVisibility(VISIBLE);
				// After a slide, the answer controls become INVISIBLE rather than GONE, so they
				// keep their space until the call confirms.
				if (callPicked) {
					decline.setVisibility(View.INVISIBLE);
					pickupCall.setVisibility(View.INVISIBLE);
				} else {
					decline.setVisibility(View.VISIBLE);
					pickupCall.setVisibility(View.VISIBLE);
				}
				inCallCardControls.setVisibility(GONE);

			} else {
				stateText = R.string.call_state_calling;
				endCallBar.setVisibility(VISIBLE);
				inCallCardControls.setVisibility(VISIBLE);
			}
		}

		else {
			decline.setVisibility(View.GONE);
			pickupCall.setVisibility(View.GONE);
		}

		// The end button is hidden while the slider and decline button handle an unconfirmed
		// incoming call, and after the call ends.
		if ((callInfo.isBeforeConfirmed() && callInfo.isIncoming()) || callInfo.isAfterEnded()) {
			endButton.setVisibility(GONE);
		} else {
			endButton.setVisibility(VISIBLE);
		}

		if (stateText != -1) {
			callStatusText.setText(stateText);
			setVisibleWithFade(callStatusText, true);
		} else {
			setVisibleWithFade(callStatusText, false);
		}
	}

	/**
	 * Update name using available provider to match remote contact.
	 */

	private void updateRemoteName() {
		// pref is rebuilt on every call, which gives onClick's conference branch a PrefManager
		// once any session has been shown.
		String aRemoteUri = callInfo.getRemoteContact();
		pref = new PrefManager(context);

		if (aRemoteUri != null && !aRemoteUri.equalsIgnoreCase(cachedRemoteUri)) {
			cachedRemoteUri = aRemoteUri;
			// Parse info
			SipUri.ParsedSipContactInfos uriInfos = SipUri.parseSipContact(cachedRemoteUri);

			// The name line gets the simplified display contact and the address line gets the
			// parsed user name. Both can be replaced later by the lookup result.
			String text = SipUri.getDisplayedSimpleContact(aRemoteUri);
			StringBuffer statusTextBuffer;
			statusTextBuffer = new StringBuffer();
			remoteName.setText(text);
			statusTextBuffer.append(uriInfos.userName);
			remoteSipAddress.setText(statusTextBuffer.toString());
			// Load caller info in the background
			Thread t = new Thread() {
				public void run() {

					CallerInfo callerInfo = CallerInfo.getCallerInfoFromSipUri(getContext(), cachedRemoteUri);
					if (callerInfo != null && callerInfo.contactExists) {
						LoadCallerInfoMessage lci = new LoadCallerInfoMessage(InCallCard.this, callerInfo);
						userHandler.sendMessage(userHandler.obtainMessage(LOAD_CALLER_INFO, lci));
					}
				}
			};
			t.start();
		}
		if (cachedInvState != callInfo.getCallState() || cachedMediaState != callInfo.getMediaStatus()) {

		}
	}

	/**
	 * Private class used for delayed caller info loading
	 */
	private class LoadCallerInfoMessage {
		CallerInfo callerInfo;
		InCallCard target;

		LoadCallerInfoMessage(InCallCard callCard, CallerInfo ci) {
			callerInfo = ci;
			target = callCard;
		}
	}

	private static class ContactLoadedHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			if (msg.arg1 == LOAD_CALLER_INFO) {
				LoadCallerInfoMessage lci = (LoadCallerInfoMessage) msg.obj;

				// Set high res photo if any
				if (lci.callerInfo != null && lci.callerInfo.contactContentUri != null) {
					// Appends hiRes=1 to the contact URI before the asynchronous photo load, which
					// falls back to incall_user_default.
					lci.callerInfo.contactContentUri = lci.callerInfo.contactContentUri.buildUpon().appendQueryParameter("hiRes", "1").build();
				}

				ContactsAsyncHelper.updateImageViewWithContactPhotoAsync(lci.target.getContext(), lci.target.photo, lci.callerInfo, R.drawable.incall_user_default);

				lci.target.remoteName.setText(lci.callerInfo.name);
			}
		}

	}

	/**
	 * Set the listener notified of actions triggered on this card
	 * 
	 * @param listener
	 *            the listener
	 */
	public void setOnTriggerListener(IOnCallActionTrigger listener) {
		// A single listener; setting a new one replaces the previous one.
		onTriggerListener = listener;
	}

	/**
	 * Forward an action to the trigger listener, if any
	 * 
	 * @param whichHandle
	 *            the action code
	 */
	private void dispatchTriggerEvent(int whichHandle) {
		// With no listener set, every action code is dropped.
		if (onTriggerListener != null) {
			onTriggerListener.onTrigger(whichHandle, callInfo);
		}

	}

	/**
	 * Clean up the remote video surface associated to the call
	 */
	public void terminate() {
		// Detaches the video window from SipService only when a renderer was created. The view
		// stays in the layout.
		if (callInfo != null) {
			if (renderView != null) {
				SipService.setVideoWindow(callInfo.getCallId(), null, false);
			}
		}
	}

	/**
	 * Update elapsed time with chronometer
	 */
	private void updateElapsedTimer() {
		if (callInfo == null) {
			elapsedTime.stop();
			elapsedTime.setVisibility(VISIBLE);

		} else {
			// The chronometer counts from the session's connect start, so a card rebuilt mid-call
			// still shows the full elapsed time.
			elapsedTime.setBase(callInfo.getConnectStart());
			int sigSecureLevel = callInfo.getTransportSecureLevel();
			// Secure if the media is secure or the transport level is above 0. A full-transport
			// call with secure media gets two lines, the transport text and the media info, joined
			// by CRLF.
			boolean isSecure = callInfo.isMediaSecure() || sigSecureLevel > 0;

			setVisibleWithFade(callSecureBar, isSecure);

			String secureMsg = "";
			if (isSecure) {

				List<String> secureTxtList = new ArrayList<String>();
				if (sigSecureLevel == SipCallSession.TRANSPORT_SECURE_TO_SERVER) {
					secureTxtList.add(getContext().getString(R.string.transport_secure_to_server));
				} else if (sigSecureLevel == SipCallSession.TRANSPORT_SECURE_FULL) {
					secureTxtList.add(getContext().getString(R.string.transport_secure_full));
				}
				if (callInfo.isMediaSecure()) {
					secureTxtList.add(callInfo.getMediaSecureInfo());
				}
				secureMsg = TextUtils.join("\r\n", secureTxtList);
			}
			callSecureText.setText(secureMsg);

			// States 0 and 6 stop the timer and leave it visible; 1 to 4 hide it. Only state 5
			// shows the controls and runs the timer, unless the call is locally held.
			switch (callInfo.getCallState()) {
			case 0:
			case 6:
				elapsedTime.stop();
				elapsedTime.setVisibility(VISIBLE);
				break;
			case 1:
			case 2:
			case 3:
			case 4:

				elapsedTime.setVisibility(GONE);
				break;
			case 5:
				inCallCardControls.setVisibility(VISIBLE);

				Log.v(THIS_FILE, "we start the timer now ");
				if (callInfo.isLocalHeld()) {
					elapsedTime.stop();
					elapsedTime.setVisibility(GONE);
				} else {
					elapsedTime.start();
					elapsedTime.setVisibility(VISIBLE);
				}
				break;
			default:

			}
		}
	}

	/**
	 * Set the call view visible or not
	 * 
	 * @param v
	 *            the view to make fade
	 * @param in
	 *            true if should make it visible
	 */
	private void setVisibleWithFade(View v, boolean in) {
		// Returns early when the view is already in the target state. An INVISIBLE view matches
		// neither case, so a fade-out still runs and leaves it GONE.
		if ((v.getVisibility() == View.VISIBLE && in) || (v.getVisibility() == View.GONE && !in)) {
			return;
		}

		Animation anim = AnimationUtils.loadAnimation(getContext(), in ? android.R.anim.fade_in : android.R.anim.fade_out);
		// The 1000 ms duration overrides the platform fade's own duration.
		anim.setDuration(1000);
		v.startAnimation(anim);
		v.setVisibility(in ? View.VISIBLE : View.GONE);
	}

	@Override
	public boolean onMenuItemSelected(MenuBuilder menu, MenuItem item) {
		// Maps menu ids to action codes. Video sends 21 when the media already has video and 20
		// otherwise, and ZRTP sends 23 when verified and 22 otherwise. Any other id returns false.
		int itemId = item.getItemId();
		boolean processed = true;

		if (itemId == R.id.takeCallButton) {
			dispatchTriggerEvent(2);
		} else if (itemId == R.id.terminateCallButton) {
			dispatchTriggerEvent(1);
		} else if (itemId == R.id.dontTakeCallButton) {
			dispatchTriggerEvent(3);
		} else if (itemId == R.id.declineCallButton) {
			dispatchTriggerEvent(4);
		} else if (itemId == R.id.detailedDisplayCallButton) {
			dispatchTriggerEvent(11);
		} else if (itemId == R.id.videoCallButton) {
			dispatchTriggerEvent(callInfo.mediaHasVideo() ? 21 : 20);
		} else if (itemId == R.id.transferCallButton) {
			dispatchTriggerEvent(16);
		} else if (itemId == R.id.zrtpAcceptance) {
			dispatchTriggerEvent(callInfo.isZrtpSASVerified() ? 23 : 22);
		} else {
			processed = false;
		}
		return processed;
	}

	@Override
	public void onMenuModeChange(MenuBuilder menu) {
		// Nothing to do about this one
	}

}
