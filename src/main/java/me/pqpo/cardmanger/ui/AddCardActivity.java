/*
 * Lets the user create a card, or edit one when a uuid extra is passed, by choosing front and back
 * images, a title, a description and a type, then saving. Images come from a camera screen or a
 * cropper, and both results go through handleImageResult. That method shows the bitmap on the
 * current face and, while a new card is being added, flips to the next face. The field sideCode
 * tracks the visible face, is toggled at the end of each flip, and doubles as the camera request
 * code. saveCard validates input, moves chosen image files under the card's uuid in the external
 * files directory, writes the card through applySchedulers, posts CardEditedEvent and finishes.
 */
package me.pqpo.cardmanger.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.blankj.utilcode.util.FileUtils;
import com.blankj.utilcode.util.ToastUtils;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageView;
import com.trello.rxlifecycle2.android.ActivityEvent;

import org.greenrobot.eventbus.EventBus;

import java.io.File;

import io.reactivex.Completable;
import io.reactivex.CompletableObserver;
import io.reactivex.MaybeObserver;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Action;
import io.reactivex.functions.Function;
import me.pqpo.cardmanger.BaseActivity;
import me.pqpo.cardmanger.R;
import me.pqpo.cardmanger.animation.CardFlipper;
import me.pqpo.cardmanger.db.AppDatabase;
import me.pqpo.cardmanger.db.entity.Card;
import me.pqpo.cardmanger.db.entity.CardType;
import me.pqpo.cardmanger.event.CardEditedEvent;
import me.pqpo.cardmanger.util.CardImageLoader;

/**
 * @Describe 添加卡片
 */

public class AddCardActivity extends BaseActivity implements View.OnClickListener {

  /**
   * Intent extra key; a missing or empty value means a new card is being added.
   */
  private static final String PARAM_CARD_UUID = "CARD_UUID";

  ImageView addButton;
  ImageView positiveImage;
  ImageView negativeImage;
  EditText titleEdit;
  EditText infoEdit;
  // 添加卡片LinearLayout
  LinearLayout addLayout;
  // 卡片容器
  ViewGroup cardFrame;
  // 跳过添加卡片背面按钮
  TextView skipText;
  // 前后页切换文字
  TextView backToggleText;
  TextView cardTypeText;

  /**
   * Animates between the front and back image views; its flip-end callback is the only place
   * sideCode changes.
   */
  CardFlipper cardFlipper;
  // 当前卡片面，20 为正面，22 为反面
  int sideCode = 20;
  // 卡片正面图片的路径
  String frontImagePath;
  // 卡片背面图片的路径
  String backImagePath;

  /**
   * A non-empty value puts the screen in edit mode.
   */
  String cardUuid;

  /**
   * Set only when loadCard succeeds; stays null when adding, so saveCard builds a fresh Card.
   */
  Card currentCard;

  /**
   * Passing null or an empty uuid opens the screen in add mode.
   */
  public static Intent createIntent(Context context, String cardUuid) {
    Intent intent = new Intent(context, AddCardActivity.class);
    intent.putExtra(PARAM_CARD_UUID, cardUuid);
    return intent;
  }

  /**
   * Front files end in -p and back files in -n, so uuid abc maps to abc-p and abc-n; the same two
   * names are used on every save of that card.
   */
  private File getCardImageFile(String uuid, boolean frontSide) {
    // photo positive
    String fileName = frontSide ? uuid + "-p" : uuid + "-n";
    return new File(getExternalFilesDir(""), fileName);
  }

  /**
   * A delay of zero or less flips at once. Delayed flips are cleared when the screen is destroyed.
   */
  private void scheduleFlip(long delay) {
    if (delay <= 0) {
      cardFlipper.flip();
    } else {
      handler.postDelayed(new Runnable() {
        @Override
        public void run() {
          cardFlipper.flip();
        }
      }, delay);
    }
  }

  /**
   * side is a side code (20 front, 22 back). A null uri gives an empty path, which
   * decodes to no bitmap, so the result is ignored.
   */
  private void handleImageResult(Uri uri, int side) {
    String path = uri == null ? "" : uri.getPath();
    if (path != null) {
      Bitmap bitmap = BitmapFactory.decodeFile(path);
      if (bitmap != null && side == 20) {
        positiveImage.setImageBitmap(bitmap);
        this.frontImagePath = path;
        // Auto-flip happens only while adding and before the frame is clickable, so a first front
        // image turns the card to its back face.
        if (!isEditMode() && !cardFrame.isClickable()) {
          scheduleFlip(0);
        }
      } else if (bitmap != null && side == 22) {
        negativeImage.setImageBitmap(bitmap);
        this.backImagePath = path;
        // A back image now exists, so the skip button becomes a delete button.
        skipText.setText("删除");
        // After the back image the card turns to the front and becomes tappable, ending the guided
        // sequence; later picks no longer auto-flip.
        if (!isEditMode() && !cardFrame.isClickable()) {
          scheduleFlip(0);
          cardFrame.setClickable(true);
        }
      }
    }
  }

  /**
   * The chosen type is kept as the view's tag, which saveCard and the type picker read back; null
   * clears the tag and shows the hint style.
   */
  private void showCardType(CardType cardType) {
    if (cardType == null) {
      cardTypeText.setTag(null);
      cardTypeText.setText("无");
      cardTypeText.setTextAppearance(this, R.style.TextColorAppearanceHint);
    } else {
      cardTypeText.setTag(cardType);
      cardTypeText.setText(cardType.name);
      cardTypeText.setTextAppearance(this, R.style.TextColorAppearance);
    }
  }

  private boolean isEditMode() {
    return !TextUtils.isEmpty(cardUuid);
  }

  private void loadCard() {
    final AppDatabase database = AppDatabase.getInstance();
    database
        .cardInfoDao()
        .findByUuid(cardUuid)
        .map(new Function<Card, Card>() {
          @Override
          public Card apply(Card card) throws Exception {
            // The type is fetched inside map so the card reaches onSuccess with cardType already
            // filled in.
            card.cardType = database
                .cardTypeDao()
                .findByKey(card.typeKey);
            return card;
          }
        })
        .compose(bindUntilEvent(ActivityEvent.DESTROY))
        .compose(applySchedulers())
        .subscribe(new MaybeObserver<Card>() {
          @Override
          public void onError(Throwable e) {
            Snackbar.make(addLayout, "加载卡片失败", Snackbar.LENGTH_LONG).show();
          }
          @Override
          public void onSuccess(Card card) {
            currentCard = card;
            titleEdit.setText(card.title);
            infoEdit.setText(card.description);
            showCardType(card.cardType);
            // Only the views get the stored images; frontImagePath and backImagePath stay null, so
            // saving without new picks keeps the stored paths.
            CardImageLoader.load(card, positiveImage, negativeImage);
          }
          @Override
          public void onSubscribe(Disposable d) {
          }
          @Override
          public void onComplete() {
          }
        });
  }

  private void saveCard() {
    final String title = titleEdit.getText().toString();
    final String description = infoEdit.getText().toString();
    final CardType cardType = (CardType) cardTypeText.getTag();
    String errMessage = null;
    // Checks run in order and only the first failure is shown; a front image is required only when
    // adding, since an edited card already has one.
    if (!isEditMode() && TextUtils.isEmpty(frontImagePath)) {
      errMessage = "请选择正面图片";
    } else if (TextUtils.isEmpty(title)) {
      errMessage = "请输入名称";
    } else if (cardType == null) {
      errMessage = "请选择类型";
    }
    if (errMessage == null) {
      Completable.fromAction(new Action() {
        @Override
        public void run() throws Exception {
          // The loaded entity is reused when editing, so the same insert call serves both new and
          // edited cards.
          Card card = currentCard;
          if (card == null) {
            card = new Card();
          }
          File frontImageFile = getCardImageFile(card.uuid, true);
          File backImageFile = getCardImageFile(card.uuid, false);
          // A failed move throws, so onError shows the message and no database write happens.
          if (!TextUtils.isEmpty(frontImagePath) && !(FileUtils.moveFile(new File(frontImagePath), frontImageFile))) {
            throw new Exception("正面图片保存失败");
          }
          if (!TextUtils.isEmpty(backImagePath) && !(FileUtils.moveFile(new File(backImagePath), backImageFile))) {
            throw new Exception("反面图片保存失败");
          }
          // An empty back view means the back was skipped or deleted, so any stored back file is
          // removed and its path cleared.
          if (negativeImage.getDrawable() == null) {
            FileUtils.deleteFile(card.backImagePath);
            card.backImagePath = "";
          }
          card.title = title;
          card.description = description;
          card.typeKey = cardType.typeKey;
          // Stored paths change only for faces that got a new image during this session.
          if(!TextUtils.isEmpty(frontImagePath)) {
            card.frontImagePath = frontImageFile.getAbsolutePath();
          }
          if (!TextUtils.isEmpty(backImagePath)) {
            card.backImagePath = backImageFile.getAbsolutePath();
          }
          card.modifyTime = System.currentTimeMillis();
          AppDatabase.getInstance().cardInfoDao().insert(card);
        }
      })
          .compose(bindUntilEvent(ActivityEvent.DESTROY))
          .compose(applySchedulers())
          .subscribe(new CompletableObserver() {
            @Override
            public void onError(Throwable e) {
              Snackbar.make(addLayout, e.getMessage(), Snackbar.LENGTH_LONG).show();
            }
            @Override
            public void onSubscribe(Disposable d) {
            }
            @Override
            public void onComplete() {
              // Notifies subscribers that card data changed before the screen closes.
              EventBus.getDefault().post(new CardEditedEvent());
              finish();
            }
          });
    } else {
      Snackbar.make(addLayout, errMessage, Snackbar.LENGTH_LONG).show();
    }
  }

  private void showImageSourceDialog() {
    AlertDialog.Builder dialog = new AlertDialog.Builder(this);
    // Index 0 opens the camera screen and index 1 opens the cropper; the order of the two add
    // calls fixes these indexes.
    ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
    arrayAdapter.add("拍摄");
    arrayAdapter.add("从相册选择");
    dialog.setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        if (which == 0) {
          Intent intent = new Intent(AddCardActivity.this, CameraActivity.class);
          // sideCode is the request code, so the result comes back as 20 or 22.
          intent.putExtra("request_code", sideCode);
          startActivityForResult(intent, sideCode);
        } else if (which == 1) {
          GestureLockActivity.updateUnlockTime();
          // The crop output goes to a per-side cache file, e.g. temp_20 for the front, cropped to
          // 100:63 to match the card frame's height rule; saveCard later moves this file.
          File tempFile = new File(getExternalCacheDir(), "temp_" + sideCode);
          CropImage.activity().setGuidelines(CropImageView.Guidelines.OFF)
              .setAspectRatio(100, 63)
              .setOutputCompressFormat(Bitmap.CompressFormat.JPEG)
              .setOutputCompressQuality(80)
              .setRequestedSize(960, 1080)
              .setOutputUri(Uri.fromFile(tempFile))
              .setAllowRotation(false)
              .start(AddCardActivity.this);
        }
      }
    });
    dialog.show();
  }

  @Override
  public boolean onSupportNavigateUp() {
    onBackPressed();
    return super.onSupportNavigateUp();
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // Both camera and crop results use sideCode, not the request code, to decide which face
    // receives the image.
    if (requestCode == 20 || requestCode == 22) {
      if (resultCode == RESULT_OK) {
        handleImageResult(data == null ? null : data.getData(), sideCode);
      }
    } else if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
      CropImage.ActivityResult result = CropImage.getActivityResult(data);
      if (resultCode == RESULT_OK) {
        handleImageResult(result == null ? null : result.getUri(), sideCode);
      }
    } else if (requestCode == 100) {
      if (resultCode == RESULT_OK && data != null) {
        String selectedKey = data.getStringExtra("SELECTED_KEY");
        if (!TextUtils.isEmpty(selectedKey)) {
          AppDatabase.getInstance().cardTypeDao()
              .findByKeyAsync(selectedKey)
              .compose(bindUntilEvent(ActivityEvent.DESTROY))
              .compose(applySchedulers())
              .subscribe(new MaybeObserver<CardType>(){
                @Override
                public void onError(Throwable e) {
                  ToastUtils.showShort(e.getMessage());
                }
                @Override
                public void onSuccess(CardType result) {
                  showCardType(result);
                }
                @Override
                public void onSubscribe(Disposable d) {}
                @Override
                public void onComplete() {
                }
              });
        }
      }
    }
  }

  @Override
  public void onClick(View view) {
    int id = view.getId();
    if (id == R.id.btn_add) {
      showImageSourceDialog();
    } else if (id == R.id.frame_card) {
      scheduleFlip(0);
    } else if (id == R.id.tv_card_type) {
      // Passes the current type key so the picker can mark it, or an empty string when no type is
      // set.
      String selected = cardTypeText.getTag() instanceof CardType ? ((CardType) cardTypeText.getTag()).typeKey : "";
      startActivityForResult(TypeSelectActivity.createSelectIntent(this, selected), 100);
    } else if (id == R.id.tv_skip) {
      // If a back image is shown, it is removed and the undo action restores both the drawable and
      // the path captured here. In either case the card then flips and becomes tappable.
      Drawable drawable = negativeImage.getDrawable();
      String imagePath = backImagePath;
      if (drawable != null) {
        backImagePath = null;
        negativeImage.setImageDrawable(null);
        Snackbar.make(addLayout, "删除了背面卡片", Snackbar.LENGTH_LONG)
            .setAction("撤销", new View.OnClickListener() {
              @Override
              public void onClick(View view) {
                backImagePath = imagePath;
                negativeImage.setImageDrawable(drawable);
              }
            })
            .show();
      }
      scheduleFlip(0);
      cardFrame.setClickable(true);
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Read before any setup so isEditMode answers correctly for the rest of onCreate.
    cardUuid = getIntent().getStringExtra(PARAM_CARD_UUID);
    setContentView(R.layout.activity_add_card);
    addButton = findViewById(R.id.btn_add);
    backToggleText = findViewById(R.id.tv_back_toggle);
    cardTypeText = findViewById(R.id.tv_card_type);
    addLayout = findViewById(R.id.add_layout);
    cardFrame = findViewById(R.id.frame_card);
    positiveImage = findViewById(R.id.iv_positive);
    negativeImage = findViewById(R.id.iv_negative);
    titleEdit = findViewById(R.id.et_title);
    infoEdit = findViewById(R.id.et_info);
    skipText = findViewById(R.id.tv_skip);
    cardTypeText.setOnClickListener(this);
    cardFrame.setOnClickListener(this);
    addButton.setOnClickListener(this);
    skipText.setOnClickListener(this);
    Toolbar toolbar = findViewById(R.id.toolbar_add_card);
    toolbar.setNavigationIcon(R.drawable.ic_action_close_light);
    setSupportActionBar(toolbar);
    ActionBar supportActionBar = getSupportActionBar();
    if (supportActionBar != null) {
      supportActionBar.setDisplayShowTitleEnabled(false);
      supportActionBar.setDisplayHomeAsUpEnabled(true);
    }
    cardFlipper = new CardFlipper.Builder(this)
        .setCardView(cardFrame)
        .setFrontView(positiveImage)
        .setBackView(negativeImage)
        .setFlipListener(new CardFlipper.FlipListener() {
          @Override
          public void onFlipStart() {
          }
          @Override
          public void onFlipEnd() {
            // XOR with 2 toggles between the two codes: 20 ^ 2 = 22 and 22 ^ 2 = 20.
            sideCode = sideCode ^ 2;
            if (sideCode == 20) {
              skipText.setVisibility(View.GONE);
              // The hint depends on clickability: a guided step while adding, or free flipping
              // once the frame is tappable.
              backToggleText.setText(cardFrame.isClickable() ? "点击卡片切换至反面" : "添加卡片正面图片");
            } else {
              backToggleText.setText(cardFrame.isClickable() ? "点击卡片切换至正面" : "添加卡片反面图片");
              if (negativeImage.getDrawable() == null) {
                skipText.setText("跳过");
              } else {
                skipText.setText("删除");
              }
              skipText.setVisibility(View.VISIBLE);
            }
          }
        })
        .build();
    // Posted so the width is measured first; height becomes width × 0.63, e.g. 1000 px wide gives
    // 630 px, matching the 100:63 crop ratio.
    cardFrame.post(new Runnable() {
      @Override
      public void run() {
        int width = cardFrame.getWidth();
        cardFrame.getLayoutParams().height = (int) (width * 0.63f);
        cardFrame.requestLayout();
      }
    });
    if (isEditMode()) {
      loadCard();
    } else {
      // New cards start with the frame not clickable, so taps cannot flip it until both faces are
      // handled.
      cardFrame.setClickable(false);
      backToggleText.setText("添加卡片正面图片");
    }
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    getMenuInflater().inflate(R.menu.add_card, menu);
    return super.onCreateOptionsMenu(menu);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean result;
    // Only the submit item is handled here; every other item, including home, goes to the base
    // class.
    switch (item.getItemId()) {
      case R.id.submit_card:
        saveCard();
        result = true;
        break;
      default:
        result = super.onOptionsItemSelected(item);
        break;
    }
    return result;
  }
}
