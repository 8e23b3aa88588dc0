/*
 * Displays an attachment the app has no dedicated viewer for, as a disabled icon, a title with
 * name and size, and a progress bar. Once a local file exists, a tap opens it through an
 * ACTION_VIEW intent. setAttachment sets the initial state, and onAttachmentReady, a hook
 * inherited from AttachmentView, turns on the same open action when the file becomes ready.
 */
package jp.norvemex.mb.mail.ui;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;

import app.resources2.ResourceManager;
import jp.norvemex.mb.mail.R;
import jp.norvemex.mb.mail.db.Attachment;
import jp.norvemex.mb.mail.provider.EmailProvider;
import mail.util.MessageUtil;

public class UnsupportedAttachmentView extends AttachmentView {

   public UnsupportedAttachmentView(Context context, AttributeSet attrs) {
      super(context, attrs);
   }
   
   private void initViews() {
      iconView = (ImageView)findViewById(R.id.type_image);
      // The icon stays disabled until a local file is known to exist.
      iconView.setEnabled(false);
      iconView.setImageDrawable(ResourceManager.getDrawable("ic_file_unsupport"));
      titleView = (TextView)findViewById(R.id.unsupport_description);
      progressBar = (ProgressBar)findViewById(R.id.download_progress);
   }
   

   private View.OnClickListener openClickListener = new View.OnClickListener() {
      @Override
      public void onClick(View v) {
         Intent intent = new Intent(Intent.ACTION_VIEW);
         // The read grant lets the receiving app read the attachment URI, and NEW_TASK allows the
         // start from a non-activity context.
         intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
         MessageUtil.launchIntent(context, intent, attachment);
      }
   };

   @Override
   protected void onAttachmentReady() {
      iconView.setEnabled(true);
      titleView.setTextColor(ResourceManager.getColor("attachment_view_file_name_color"));
      setOnClickListener(openClickListener);
   }

   @Override
   protected void onFinishInflate() {
      super.onFinishInflate();
      initViews();
   }
   
   @Override
   public void setAttachment(Attachment att) {
      attachment = att;
      // Set the attachment data
      if (attachment.filePath != null) {
          progressBar.setVisibility(View.GONE);
          File file = EmailProvider.getFileForPath(context, attachment.filePath);
          if (file.exists()) {
              iconView.setEnabled(true);
              setOnClickListener(openClickListener);
          }
      } else {
          updateViews();
      }
      // The formatted name and file size are separated by three spaces.
      titleView.setText(TextFormatter.getInstance(context).format(attachment.displayName) + "   " + MessageUtil.formatFileSize(attachment.size));
      titleView.setTextColor(ResourceManager.getColor(attachment.filePath != null ? "attachment_view_file_name_color" : "attachment_view_unload_file_name_color"));
   }
}
