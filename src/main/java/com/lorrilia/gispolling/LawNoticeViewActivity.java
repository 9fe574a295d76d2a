/*
 * Shows the title and content of one stored law or notice, chosen by the "ViewType" extra and the
 * matching id extra. It then marks the entry read by setting its read flag to 1 and saving it. Any
 * ViewType other than the Law name is loaded as a notice.
 */
package com.lorrilia.gispolling;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.syvatec.dao.LawNoticeDao;

import org.dalnono.leas.entity.Law;
import org.dalnono.leas.entity.Notice;

public class LawNoticeViewActivity extends Activity {
	private TextView txv_title, txv_content;

	public static enum ViewType {
		Law, Notice
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_lawnotice_view);
		txv_title = (TextView) findViewById(R.id.txv_title);
		txv_content = (TextView) findViewById(R.id.txv_content);

		Bundle bundle = this.getIntent().getExtras();
		if (bundle != null) {
			// The extras must include ViewType, because equals is called on it.
			String viewType = bundle.getString("ViewType");
			if (viewType.equals(ViewType.Law.toString())) {
				Law law = Law.load(Law.class, bundle.getLong("LawId"));
				setLawToControl(law);
			} else {
				Notice notice = Notice.load(Notice.class,
						bundle.getLong("NoticeId"));
				setNoticeToControl(notice);
			}
		}
	}

	private void setLawToControl(Law law) {
		txv_title.setText(law.getmTitle());
		txv_content.setText(law.getmContent());
		// After this save, the list screen shows the entry as read once it reloads from the local
		// store on resume.
		law.setmRead(1);
		LawNoticeDao.updateLaw(law);
	}

	private void setNoticeToControl(Notice notice) {
		txv_title.setText(notice.getmTitle());
		txv_content.setText(notice.getmContent());
		notice.setmRead(1);
		LawNoticeDao.updateNotice(notice);
	}
}
