/*
 * Builds the about screen on top of AbsAboutActivity. onCreateHeader sizes the icon and fills in
 * the title and version line. onItemsCreated supplies the list below it: two category headings, an
 * HTML-formatted introduction card, a contributor entry and a contact card. Tapping the version
 * line asks Beta to check for an upgrade. If Beta already holds upgrade info with a high enough
 * version code, the header gains a line naming that version.
 */
package me.pqpo.cardmanger.ui;

import android.text.Html;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.blankj.utilcode.util.SizeUtils;
import com.tencent.bugly.beta.Beta;
import com.tencent.bugly.beta.UpgradeInfo;

import me.drakeet.multitype.Items;
import me.drakeet.support.about.AbsAboutActivity;
import me.drakeet.support.about.Card;
import me.drakeet.support.about.Category;
import me.drakeet.support.about.Contributor;
import me.drakeet.support.about.Recommended;
import me.drakeet.support.about.OnRecommendedClickedListener;
import me.pqpo.cardmanger.R;

public class AboutActivity extends AbsAboutActivity {
  @Override
  protected void onCreateHeader(ImageView iconView, TextView titlesView, TextView descriptionView) {
    // The cast assumes the icon's layout params carry margins; the fields are changed in place,
    // giving a 60 dp square icon with a 10 dp bottom margin.
    ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) iconView.getLayoutParams();
    lp.height = SizeUtils.dp2px(60);
    lp.width = SizeUtils.dp2px(60);
    lp.bottomMargin = SizeUtils.dp2px(10);
    iconView.setImageResource(R.mipmap.ic_launcher);
    titlesView.setText(R.string.app_name);
    descriptionView.setGravity(Gravity.CENTER);
    descriptionView.setLineSpacing(1f,1.5f);
    descriptionView.setText("当前版本：v 1.2.0");
    descriptionView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        Beta.checkUpgrade();
      }
    });
    setOnRecommendedClickedListener(new OnRecommendedClickedListener() {
      @Override
      public boolean onRecommendedClicked(View target, Recommended recommended) {
        // Returning false reports the click as not handled here.
        return false;
      }
    });
    UpgradeInfo upgradeInfo = Beta.getUpgradeInfo();
    // Upgrade info may be absent, hence the null check; the hint is added only when the reported
    // version code is above 3, so versionCode 4 with name 1.3.0 appends a second line naming v
    // 1.3.0.
    if (upgradeInfo != null && upgradeInfo.versionCode > 3) {
      descriptionView.append("\n检测到新版本(v " + upgradeInfo.versionName + ")");
    }
  }

  @Override
  protected void onItemsCreated(Items items) {
    items.add(new Category("卡片备忘录"));
    // Html.fromHtml turns the markup into styled text, so the strong tags render bold inside the
    // card.
    items.add(new Card(Html.fromHtml("<!DOCTYPE html>\n" +
        "        <html lang=\"en\">\n" +
        "        <head>\n" +
        "        <meta charset=\"UTF-8\">\n" +
        "        </head>\n" +
        "        <body>\n" +
        "        <p>感谢你的使用!</p>\n" +
        "        <p>将卡片添加进您的备忘录中，可以是<strong>银行卡、证件或者名片</strong>，如你所见像一张真的卡片，可以翻转查看背面。 </p>\n" +
        "        <p>也可以添加<strong>明信片、照片或者美图</strong>，纯粹是为了回忆或者好看。 </p>\n" +
        "        <p>当然也可以为你的卡片留下几行文字。</p>\n" +
        "        </body>"
        + "        </html>")));

    items.add(new Category("开发者"));
    items.add(new Contributor(R.mipmap.develop_avatar, "appdev", "Developer", "https://developer.example"));

    items.add(new Card("联系方式：contact@developer.example"));

  }
}
