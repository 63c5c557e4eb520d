/*
 * Feeds a RecyclerView with frog species cards, optionally split under two header rows into
 * species recorded in a given region and the rest. The constructor flattens the species list into
 * ListRow entries, which the view type and bind methods look up by adapter position. Each
 * FrogViewHolder shows names, a circle-cropped thumbnail loaded through the shared static
 * ImageLoader and a play toggle. When selectable, it also shows a checkbox and abundance spinner
 * whose choices go into abundanceSelections and out through FrogListener. The playing species is
 * held in static fields, so the play icons of recycled holders and of every adapter instance stay
 * in step.
 */
package au.com.garrolia.frogspotter;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FrogListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
  /**
   * Callbacks the host receives from taps on a card; onAbundanceChanged is given null when a
   * species is unchecked.
   */
  public static interface FrogListener  {
  	public void onImageClick(Species frog);
  	public void onAbundanceChanged(Species frog, Survey.SpeciesAbundance abundance);
  	public void onPlayClick(Species frog);
  	public void onDetailsClick(Species frog);
  }

  /**
   * A flattened list entry: type 0 is a section header whose position is a key into sectionTitles,
   * and type 1 is a frog card whose position is an index into frogs.
   */
  public static class ListRow {
  	public final int type;
  	public final int position;
  	public ListRow(int type, int position) { 
  		this.type = type;
  		this.position = position;
  	}
  }

  private FrogListener listener;
  private List<Species> frogs;
  /**
   * Shared by all adapters; the decoder reads a file at a quarter of its width and height, so a
   * 1024x768 photo decodes as 256x192 before circleCrop scales it to 128x128.
   */
  private static ImageLoader imageLoader = new ImageLoader(null, new ImageLoader.BitmapDecoder() {
  	@Override
  	public Bitmap decode(String filePath) {
  		BitmapFactory.Options options = new BitmapFactory.Options();
  		options.inSampleSize = 4; 
  		Bitmap bitmap = BitmapFactory.decodeFile(filePath, options);
  		return circleCrop(bitmap);
  	}
  });
  /**
   * Holder now showing the stop icon, and the species id playing; an id of 0 means nothing is
   * playing. Holders are recycled, so the id is checked against the holder's current species
   * before its icon is touched.
   */
  private static FrogViewHolder currentPlayer;
  private static int currentPlayingId;
  /**
   * Gives each bind a new request id for its image load.
   */
  private static int requestCounter = 0;

  /**
   * Returns a new 128x128 bitmap. An opaque anti-aliased circle of radius 64 is drawn first, then
   * SRC_IN paints the whole source, scaled to 128x128 whatever its aspect ratio, only where the
   * circle is, leaving the corners transparent.
   */
  public static Bitmap circleCrop(Bitmap bitmap) {
  	// Crop into circle
		Bitmap output = Bitmap.createBitmap(128, 128, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		final Paint paint = new Paint();
		final Rect srcRect = new Rect(0, 0, 128, 128);
		final Rect bitmapRect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
		paint.setAntiAlias(true);
		canvas.drawARGB(0, 0, 0, 0);
		canvas.drawCircle(64, 64, 64, paint);
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, bitmapRect, srcRect, paint);
		return output;
  }

  public static ImageLoader getImageLoader() {
  	return imageLoader;
  }

  /**
   * The icon is reset only if that holder still shows the playing species; a holder already
   * rebound to another frog keeps its own icon.
   */
  public void stopPlayback() {
  	if (currentPlayer != null && currentPlayer.getSpeciesId() == currentPlayingId)
  		currentPlayer.playButton.setImageResource(R.mipmap.icon_play);
  	currentPlayer = null;
  	currentPlayingId = 0;
  }

  @Override
  public int getItemCount() {
    return rows.size();
  }

  private boolean selectable;
  private String dataDir;
  /**
   * Spinner positions map to these labels by index, and the label text itself is what gets stored
   * in SpeciesAbundance and matched back in bind.
   */
  private static String[] abundanceLabels = new String[] { "One", "Few (2-9)", "Many (10-50)", "Lots (more than 50)" };
  /**
   * Species id to chosen abundance; a key is present only while that species is checked.
   */
  private Map<Integer, Survey.SpeciesAbundance> abundanceSelections = new HashMap<Integer, Survey.SpeciesAbundance>();
  private Map<Integer, String> sectionTitles = new HashMap<Integer, String>();
  private boolean readOnly;

  private ArrayList<ListRow> rows = new ArrayList<ListRow>();

  /**
   * With a positive region id, rows become header 0, then the frogs whose region ids include that
   * id, then header 1, then all other frogs. For example, frog A in region 3 and frog B in region
   * 5 with id 3 give (0,0),(1,0),(0,1),(1,1). A zero or negative id gives one card per frog and no
   * headers.
   */
  public FrogListAdapter(FrogListener listener, List<Species> frogs, int recordedRegionId, String dataDir, boolean selectable, boolean readOnly) {
    this.listener = listener;
    this.frogs = frogs;
    this.dataDir = dataDir;
    this.selectable = selectable;
    this.readOnly = readOnly;
    if (recordedRegionId > 0) { 
    	sectionTitles.put(0, "Your region");
    	rows.add(new ListRow(0, 0));
	    for (Species frog : frogs) {
	    	if (Utils.containsInt(frog.getRegionIds(), recordedRegionId))
	    		rows.add(new ListRow(1, frogs.indexOf(frog)));
	    }
	    sectionTitles.put(1, "Other regions");
	    rows.add(new ListRow(0, 1));
	    for (Species frog : frogs) {
	    	if (!Utils.containsInt(frog.getRegionIds(), recordedRegionId))
	    		rows.add(new ListRow(1, frogs.indexOf(frog)));
	    }
	  }
  	else {
	    for (Species frog : frogs) {
	    	rows.add(new ListRow(1, frogs.indexOf(frog)));
	    }
	  }
  }

  /**
   * Replaces the map reference, so later checkbox and spinner changes are written into the
   * caller's own map.
   */
  public void setAbundanceSelections(Map<Integer, Survey.SpeciesAbundance> abundanceSelections) {
  	this.abundanceSelections = abundanceSelections;
  }

  /**
   * The row type doubles as the view type: 0 for a header and 1 for a frog card, matching
   * onCreateViewHolder.
   */
  @Override
  public int getItemViewType(int position) {
  	return rows.get(position).type;
  }

  @Override
  public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
    if (viewType == 0) {
      View newView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.view_region_header, viewGroup, false);
      return new RegionHeaderHolder(newView);
    } else {
      View newView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.card_frog, viewGroup, false);
      return new FrogViewHolder(newView, listener, selectable);
    }
  }

  @Override
  public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
  	ListRow row = rows.get(i);
  	if (row.type == 0) {
  		((RegionHeaderHolder)viewHolder).bindTitle(row.position);
  	}
    else {
	    // A species without an entry binds with null abundance, which unchecks its card.
	    Species frog = frogs.get(row.position);
	    FrogViewHolder holder = (FrogViewHolder)viewHolder;
	    Survey.SpeciesAbundance abundance = null;
	    if (abundanceSelections.containsKey(frog.getId()))
	    	abundance = abundanceSelections.get(frog.getId());
	    holder.bind(frog, dataDir, abundance);
	  }
  }

  public class RegionHeaderHolder extends RecyclerView.ViewHolder {
  	private TextView regionNameView;

  	public RegionHeaderHolder(View itemView) {
  		super(itemView);

  		regionNameView = (TextView) itemView.findViewById(R.id.text_view_region_name);
  	}

		/**
		 * The position of a header row is its sectionTitles key, 0 or 1.
		 */
		public void bindTitle(int position) {
			regionNameView.setText(sectionTitles.get(position));
		}
  }

  public class FrogViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, CompoundButton.OnCheckedChangeListener, ImageLoader.LoadCallback {
    private ImageButton imageButton;
    private ImageButton playButton;
    private TextView scientificNameView;
    private TextView commonNameView;
    private FrogListener listener;
    private Spinner abundanceSpinner;
    private CheckBox checkBox;
    /**
     * Id of the latest image request; onLoaded drops bitmaps that belong to older requests.
     */
    private int requestId;
    private Species frog;
    private boolean selectable;
    /**
     * True while bind sets widgets, so the checkbox and spinner listeners ignore changes that did
     * not come from the user.
     */
    private boolean updating = false;

    public FrogViewHolder(View itemView, FrogListener listener, boolean selectable) {
      super(itemView);
      this.selectable = selectable;
      imageButton = (ImageButton)itemView.findViewById(R.id.button_image);
      scientificNameView = (TextView)itemView.findViewById(R.id.text_scientific);
      commonNameView = (TextView)itemView.findViewById(R.id.text_common);
      playButton = (ImageButton)itemView.findViewById(R.id.button_play);
      checkBox = (CheckBox)itemView.findViewById(R.id.checkbox_select);
      abundanceSpinner = (Spinner)itemView.findViewById(R.id.frog_abundance);
      this.listener = listener;
      if (this.selectable) {
      	checkBox.setVisibility(View.VISIBLE);
      	abundanceSpinner.setVisibility(View.VISIBLE);
      }
    	else {
      	checkBox.setVisibility(View.GONE);
      	abundanceSpinner.setVisibility(View.GONE);
      }
    	 
      playButton.setOnClickListener(this);
      imageButton.setOnClickListener(this);
      scientificNameView.setOnClickListener(this);
      commonNameView.setOnClickListener(this);
      checkBox.setOnCheckedChangeListener(this);
      abundanceSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
      		@Override
      		public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
      			if (updating) return;
      			// An abundance is recorded only for a checked species: the label at the spinner
      			// position is stored under the species id and reported to the listener.
      			if (checkBox.isChecked()) {
      				String abundance = abundanceLabels[abundanceSpinner.getSelectedItemPosition()];
      				Survey.SpeciesAbundance abundanceItem = new Survey.SpeciesAbundance(frog.getId(), abundance);
      				abundanceSelections.put(frog.getId(), abundanceItem);
      				FrogViewHolder.this.listener.onAbundanceChanged(frog, abundanceItem);
      			}
      		}

      		@Override
      		public void onNothingSelected(AdapterView<?> adapterView) {}
      });
      // Built from the same abundanceLabels array, so spinner positions and label indexes agree.
      ArrayAdapter listAdapter = new ArrayAdapter<String>(itemView.getContext(), android.R.layout.simple_spinner_item, abundanceLabels);
      listAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
      abundanceSpinner.setAdapter(listAdapter);
    }

    @Override
    public void onLoaded(Uri uri, Bitmap bitmap, int requestId) {
      // A holder rebound to another frog has a newer requestId, so a late bitmap for its previous
      // frog is ignored.
      if (this.requestId == requestId)
        imageButton.setImageBitmap(bitmap);
    }

    @Override public void onError(int requestId) {}

    /**
     * Bind the details of the frog to the frog view holder.
     */
    public void bind(Species s, String dataDir, Survey.SpeciesAbundance abundance) {
      // Holders are recycled, so every widget is reset from the new species rather than left over
      // from the previous one.
      updating = true;
      this.requestId = requestCounter++;
      this.frog = s;
      scientificNameView.setText(s.getScientificName());
      if (selectable) {
      	checkBox.setChecked(abundance != null);
      	abundanceSpinner.setVisibility(abundance != null ? View.VISIBLE : View.GONE);
      	// Resetting to position 0 first means an abundance label that matches none of
      	// abundanceLabels leaves the spinner on "One".
      	if (abundanceSpinner.getSelectedItemPosition() != 0)
      		abundanceSpinner.setSelection(0);
      	if (abundance != null) { 
	      	for (int i=0; i<abundanceLabels.length; i++) { 
	      		if (abundance.abundance.equals(abundanceLabels[i])) {
	      			abundanceSpinner.setSelection(i);
	      			break;
	      		}
	      	}
	     	} 
      	checkBox.setEnabled(!readOnly);
      	abundanceSpinner.setEnabled(!readOnly);
      }
      // A comma-separated common name is cut at its first comma, so "Alpha, Beta" shows as
      // "Alpha...". A comma at index 0 leaves the full name.
      int index = s.getCommonName().indexOf(',');
      if (index > 0) {
      	String shortenedName = s.getCommonName().substring(0, index);
      	commonNameView.setText(shortenedName + "...");
      }
      else 
        commonNameView.setText(s.getCommonName());
      // Thumbnail path: species 12 gives dataDir/images/12.jpeg. When load returns false, the
      // default frog icon is shown instead.
      File imagePath = new File(dataDir + "/images/" + s.getId() + ".jpeg");
      boolean loaded = imageLoader.load(Uri.fromFile(imagePath), this, requestId); 
      if (!loaded)
        imageButton.setImageResource(R.drawable.frog_icon);

      // INVISIBLE rather than GONE keeps the button's space in the layout.
      if (frog.getAudioUrl().isEmpty())
        playButton.setVisibility(View.INVISIBLE); 
      else {
        playButton.setVisibility(View.VISIBLE); 
        // Rebinding the playing species makes this holder the current player, so a later stop or
        // swap updates the card that is actually on screen.
        if (currentPlayingId == frog.getId()) {
          currentPlayer = this;
          playButton.setImageResource(R.mipmap.icon_stop);
        } else
          playButton.setImageResource(R.mipmap.icon_play);
      }

      updating = false;
    }

    @Override
    public void onCheckedChanged(CompoundButton button, boolean checked) {
    	if (updating) return;
    	// When frogs are selected, we display the abundance spinner
    	abundanceSpinner.setVisibility(checked ? View.VISIBLE : View.GONE);
    	if (checked) {
    		// The label already shown is stored now, since picking it again sends no selection event.
    		abundanceSpinner.getOnItemSelectedListener().onItemSelected(abundanceSpinner, null,
    				abundanceSpinner.getSelectedItemPosition(), 0);
    		// performClick opens the spinner dropdown so the user can change the default at once.
    		abundanceSpinner.performClick();
    	}
    	else {
    		// Unchecking drops the species from the selections and reports null to the listener.
    		abundanceSelections.remove(frog.getId());
    		listener.onAbundanceChanged(frog, null);
    	}
    }

    @Override
    public void onClick(View view) {
      if (view.getId() == R.id.button_image)
        listener.onImageClick(frog);
      else if (view.getId() == R.id.button_play) {

        // Don't allow people to mess with the audio feed when recording
        if (AppPrefs.isRecordingInProgress()) {
          Toast.makeText(view.getContext(), "You can't play back audio while making a recording.", Toast.LENGTH_LONG).show();
          return;
        }

        // Swap audio playing
        if (currentPlayer != null) {
          // Tapping the same species again stops it. Otherwise the previous holder's icon flips
          // back to play and this holder takes over.
          if (currentPlayingId == getSpeciesId()) { 
            playButton.setImageResource(R.mipmap.icon_play);
            currentPlayingId = 0;
            currentPlayer = null;
          } else {
            // Turn off their button
            currentPlayer.playButton.setImageResource(R.mipmap.icon_play);
            currentPlayer = this;
            currentPlayingId = getSpeciesId();
            playButton.setImageResource(R.mipmap.icon_stop);
          }
        } else {
          currentPlayer = this;
          currentPlayingId = getSpeciesId();
          playButton.setImageResource(R.mipmap.icon_stop);
        }
        // The listener hears of every start and stop after the icons and state are updated; the
        // recording check above returns before reaching this call.
        listener.onPlayClick(frog);
      }
    	else if (view.getId() == R.id.text_scientific || view.getId() == R.id.text_common)
    		listener.onDetailsClick(frog);
    }

    public int getSpeciesId() {
      return frog.getId();
    }
  }

}
