/*
 * Shows clinical notes as rows that switch between a short preview and a full detail view. Each
 * note's expanded flag lives on the EChartClinicalNotes item, so bindView restores the right state
 * when a recycled row is bound to a note, and the click listener flips both the row and that flag.
 * Notes beginning with "<html>" go to a WebView for detail and through Html.fromHtml for the
 * preview. Other notes go to plain TextViews with runs of spaces collapsed.
 */
package com.fenranex.aconyx.mc.view.helper;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fenranex.aconyx.mc.R;
import com.fenranex.aconyx.mc.util.MCStaticClasses;
import com.fenranex.aconyx.mc.util.MCUtil;
import com.fenranex.aconyx.mcf.echart.EChartClinicalNotes;
import com.fenranex.aconyx.mcf.helper.MCFHelper;

import java.util.ArrayList;

public class MCClinicalNotesAdapter extends BaseAdapter{


	private LayoutInflater inflater=null;
	/**
	 * Kept by reference, not copied, so changes to the caller's list show on the next redraw; a
	 * null list gives a count of zero.
	 */
	private final ArrayList<EChartClinicalNotes> mData;
	private final Activity mActivity;


	public MCClinicalNotesAdapter(Activity a,final ArrayList<EChartClinicalNotes> mP) { 

		mData =mP;
		mActivity = a;
		inflater =  (LayoutInflater) mActivity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);


	}
	public int getCount() {
		if(mData!=null)
			return mData.size();
		else
			return 0;

	}

	public Object getItem(int position) {
		return position;
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(final int position, View convertView, ViewGroup parent) {

		
		final EChartClinicalNotes rowData= mData.get(position);
		View vi = convertView;
		if (vi == null)
			vi = inflater.inflate(R.layout.clinical_note_list_row, null);

		MCStaticClasses.ClinicalNotesHolder holder = (MCStaticClasses.ClinicalNotesHolder) vi.getTag();
		if(holder ==null){
			holder = new MCStaticClasses.ClinicalNotesHolder();
			initializeView(holder,vi);
		}

		bindView(holder,rowData);
		// The anonymous listener needs a final reference. A new listener is set on every bind, so
		// it acts on the note now shown in this row, not on one the recycled view held before.
		final MCStaticClasses.ClinicalNotesHolder finalholder=holder;
		holder.clinicalNotesLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				MCUtil.performClickVibrate();
				String buttonText = finalholder.clinicalNotesMore.getText().toString();
				// The button text acts as the row's state. "More" means collapsed, so a click
				// expands; "less" means expanded, so a click collapses; any other text does
				// nothing.
				if(buttonText.equalsIgnoreCase(mActivity.getString(R.string.more_ellipsize))){
					expandRow(finalholder, rowData);
					// Storing the state on the note lets bindView reapply it after the row scrolls
					// off and is reused.
					rowData.setExpanded(true);
				}else if(buttonText.equalsIgnoreCase(mActivity.getString(R.string.less_ellipsize))){
					contractRow(finalholder);
					rowData.setExpanded(false);
				}
			}
		});

		return vi;
	}

	protected void contractRow(final MCStaticClasses.ClinicalNotesHolder holder) {

		holder.clinicalNotesMore.setText(mActivity.getString(R.string.more_ellipsize));
		holder.clinicalNotesPeview.setVisibility(View.VISIBLE);
		holder.clinicalNotesDetail.setVisibility(View.GONE);
		holder.clinicalNotesDetailWeb.setVisibility(View.GONE);

	}
	protected void expandRow(final MCStaticClasses.ClinicalNotesHolder holder, final EChartClinicalNotes rowData) {

		holder.clinicalNotesMore.setText(mActivity.getString(R.string.less_ellipsize));
		holder.clinicalNotesPeview.setVisibility(View.GONE);
		// Concatenating with an empty string turns a null note into the text "null", so startsWith
		// never sees null.
		String notes=""+rowData.getClinicalNotes();
		// The HTML test must match the one in bindView, which filled only the detail view for the
		// matching kind of note.
		if(notes.startsWith("<html>")){
			holder.clinicalNotesDetailWeb.setVisibility(View.VISIBLE);
			holder.clinicalNotesDetail.setVisibility(View.GONE);

		}else{
			holder.clinicalNotesDetail.setVisibility(View.VISIBLE);
			holder.clinicalNotesDetailWeb.setVisibility(View.GONE);
		}

	}
	private void bindView(MCStaticClasses.ClinicalNotesHolder holder,
			final EChartClinicalNotes clinicalNotes) {
		String notes=""+clinicalNotes.getClinicalNotes();


		if(notes.startsWith("<html>")){
			holder.clinicalNotesDetailWeb.getSettings().setSupportZoom(true);
			// Html.fromHtml with a mode flag exists from API 24; versions above N use the compact
			// mode, others the single-argument form.
			if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N) {
				holder.clinicalNotesPeview.setText(Html.fromHtml(notes, Html.FROM_HTML_MODE_COMPACT));
			} else {
				holder.clinicalNotesPeview.setText(Html.fromHtml(notes));
			}
			// The raw note, not the converted preview, goes to the WebView, with an empty base URL
			// and UTF-8 encoding.
			holder.clinicalNotesDetailWeb.loadDataWithBaseURL("", clinicalNotes.getClinicalNotes(), "text/html;", "UTF-8", "");

		}else{
			// Runs of spaces become one, e.g. "BP  stable   today" becomes "BP stable today"; tabs
			// and newlines are kept.
			holder.clinicalNotesPeview.setText(notes.replaceAll(" +", " "));
			holder.clinicalNotesDetail.setText(notes.replaceAll(" +", " "));
		}

		// A note equal, ignoring case, to the no-matching-records string hides the detail and
		// metadata views, then returns before the metadata is set or the expand state is applied.
		if(clinicalNotes.getClinicalNotes().equalsIgnoreCase(mActivity.getString(R.string.no_matching_records))){
			holder.clinicalNotesDetail.setVisibility(View.GONE);
			holder.clinicalNotesDetailWeb.setVisibility(View.GONE);
			holder.observationTime.setVisibility(View.GONE);
			holder.observerdoctor.setVisibility(View.GONE);
			holder.observationType.setVisibility(View.GONE);
			holder.notes_status.setVisibility(View.GONE);
			holder.clinicalNotesDetail.setVisibility(View.GONE);


			return;
		}
		holder.observationTime.setText(MCFHelper.getInstance(mActivity).formatDateTime(clinicalNotes.getObservationTime()));
		holder.observerdoctor.setText(clinicalNotes.getObserverDoctor());
		holder.observationType.setText(clinicalNotes.getObservationType());
		// A status that is null, empty or the literal text "null" hides the status view; otherwise
		// it is shown in parentheses, e.g. "Final" becomes "(Final)".
		if(clinicalNotes.getNotesStatus()==null||clinicalNotes.getNotesStatus().isEmpty()||clinicalNotes.getNotesStatus().equalsIgnoreCase("null"))
			holder.notes_status.setVisibility(View.GONE);
		else{
			holder.notes_status.setVisibility(View.VISIBLE);
			holder.notes_status.setText("("+clinicalNotes.getNotesStatus()+")");
		}

		// This is applied on every bind, so a recycled row takes this note's state rather than the
		// previous note's.
		if(clinicalNotes.isExpanded()){
			expandRow(holder,clinicalNotes);
		}else{
			contractRow(holder);
		}
	}

	private void initializeView(MCStaticClasses.ClinicalNotesHolder holder,View vi) {

		holder.clinicalNotesLayout=(RelativeLayout)vi.findViewById(R.id.clinical_notes_layout);
		holder.observerdoctor=(TextView)vi.findViewById(R.id.observer_doctor);
		holder.observationType=(TextView)vi.findViewById(R.id.observation_type);
		holder.notes_status=(TextView)vi.findViewById(R.id.notes_status);

		holder.observationTime=(TextView)vi.findViewById(R.id.observation_time);

		holder.clinicalNotesPeview=(TextView)vi.findViewById(R.id.clinical_note_preview);
		holder.clinicalNotesDetail=(TextView)vi.findViewById(R.id.clinical_note_detail);
		holder.clinicalNotesDetailWeb=(WebView)vi.findViewById(R.id.clinical_note_detail_web);
		holder.clinicalNotesMore=(Button)vi.findViewById(R.id.clinical_note_more);
		vi.setTag(holder);


	}

}
