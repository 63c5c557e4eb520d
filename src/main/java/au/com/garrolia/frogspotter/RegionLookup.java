/*
 * Maps a latitude and longitude to one of a fixed set of named regions, each a closed polygon of
 * LatLng vertices built once in the static initializer. findRegion tests the point against each
 * polygon with pointInPolygon and returns the first one that contains it. getRegion looks a region
 * up by its id.
 */
package au.com.garrolia.frogspotter;

import java.util.HashMap;
import java.util.Map;

public final class RegionLookup {
	/**
	 * Immutable except for the points array, which getPoints hands out directly.
	 */
	public static class Region {
		private final LatLng[] points;
		private final int id;
		private final String name;

		public Region(int id, String name, LatLng[] points) {
			this.id = id;
			this.name = name;
			this.points = points;
		}

		public LatLng[] getPoints() {
			return points;
		}

		public int getId() {
			return id;
		}

		public String getName() {
			return name;
		}
	}

	private static class LatLng {
		public double latitude;
		public double longitude;

		public LatLng(double latitude, double longitude) {
			this.latitude = latitude;
			this.longitude = longitude;
		}
	}

	/**
	 * Returns the first region, in the map's iteration order, whose polygon contains or touches
	 * the point, or null if none does. A point on a border shared by two polygons goes to
	 * whichever polygon is tested first.
	 */
	public static Region findRegion(double latitude, double longitude) {
		for (Map.Entry<Integer, Region> entry : regions.entrySet()) {
			if (pointInPolygon(entry.getValue().getPoints(), latitude, longitude))
				return entry.getValue();
		}
		return null;
	}

	/**
	 * Returns null for an id with no region, such as 6, which the table skips.
	 */
	public static Region getRegion(int regionId) {
		return regions.get(regionId);
	}

	/**
	 * Each entry is keyed by the same number passed as its Region's id. Every polygon repeats its
	 * first vertex at the end, which pointInPolygon needs in order to test the closing edge.
	 */
	private static final Map<Integer, Region> regions = new HashMap<Integer, Region>();

	static {
		// North West
		regions.put(1, new Region(1, "North West", 
		                          new LatLng[]{new LatLng(-25.81818845123,137.36149902344005),new LatLng(-29.338847449304698,138.37336425781245), new LatLng(-31.759490572146,137.75263671874995),new LatLng(-28.196499886304,131.91777343750005),new LatLng(-27.460533587301,128.35957641602),new LatLng(-25.694516183916,128.13023681640993),new LatLng(-25.81818845123,137.36149902344005)}));
   
		// North East
		regions.put(2, new Region(2, "North East", 
		                          new LatLng[]{new LatLng(-25.68148147573,137.33403320313005),new LatLng(-25.770557731313,141.14741210936995), new LatLng(-31.422734170077,141.20234374999995),new LatLng(-31.122251435131,138.87296142577998),new LatLng(-29.674857657717787,139.23934936523187),new LatLng(-29.356971361723,138.34477539063005),new LatLng(-25.68148147573,137.33403320313005)}));
  
		// Nullabor Plain
		regions.put(3, new Region(3, "Nullarbor Plain", 
		                          new LatLng[]{new LatLng(-27.383014498381417,128.49003906250005),new LatLng(-28.160670319624494,131.95185546874995), new LatLng(-31.734239062137522,137.74165039062495),new LatLng(-32.27459168168462,137.63671875),new LatLng(-32.60837559334272,128.51201171875005),new LatLng(-27.383014498381417,128.49003906250005)}));
	 
		// Eyre Penninsula
		regions.put(4, new Region(4, "Eyre Peninsula", 
		                          new LatLng[]{new LatLng(-32.40600999111,133.56022949219005),new LatLng(-32.267932360691674,137.60569458008058), new LatLng(-33.004932710458,137.82954101562996),new LatLng(-35.53084097569,136.37878417969),new LatLng(-34.724413301657,133.90629882813005),new LatLng(-32.40600999111,133.56022949219005)}));
  
		// Flinders Ranges
		regions.put(5, new Region(5, "Flinders Ranges", 
		                          new LatLng[]{new LatLng(-29.337876079225,138.35850830077993),new LatLng(-29.660595761963,139.26874999999995), new LatLng(-33.827342558479,138.15363769530995),new LatLng(-33.51189767321439,137.51477661132435),new LatLng(-33.027357319625,137.80975341797),new LatLng(-32.280438636119,137.60319824219005),new LatLng(-29.337876079225,138.35850830077993)}));
  
		// Central Districts, Mt Lofty Ranges & Adelaide Plains
		regions.put(7, new Region(7, "Central Districts, Mt Lofty Ranges & Adelaide Plains", 
		                          new LatLng[]{new LatLng(-31.081752306621,138.88310546875005),new LatLng(-31.36360358606,141.15839843749995), new LatLng(-33.823339128393,141.08149414061995),new LatLng(-33.837028499014,139.60601806641),new LatLng(-34.416794845357,139.09364013672007),new LatLng(-35.82084770482885,138.51809082031002),new LatLng(-35.630205135397,137.88898315430004),new LatLng(-34.448509845712,138.05638427733993),new LatLng(-33.679975272787,137.87236328125005),new LatLng(-33.80495420012983,138.14290161133317),new LatLng(-31.081752306621,138.88310546875005)}));
	  
		// Yorke Penninsula
		regions.put(8, new Region(8, "Yorke Peninsula", 
		                          new LatLng[]{new LatLng(-33.31665831039405,137.63615722656255),new LatLng(-33.58020329623517,137.84602050780745), new LatLng(-34.55555780902994,138.1399047851512),new LatLng(-35.457663637867476,137.9410278320338),new LatLng(-35.585418971465295,136.30955810546993),new LatLng(-33.31665831039405,137.63615722656255)}));
   
		// Murray Valley
		regions.put(9, new Region(9, "Murray Valley", 
		                          new LatLng[]{new LatLng(-34.416806701464,139.09733886719005),new LatLng(-33.83532938550182,139.60383300780745), new LatLng(-33.821246246424714,141.1937606811548),new LatLng(-34.69746680409,141.20178222656),new LatLng(-34.787743695777,140.22097167969002),new LatLng(-35.098440543516,139.80747070312998),new LatLng(-36.007884800807,139.30958251953007),new LatLng(-35.970104995266,138.43815917969005),new LatLng(-34.416806701464,139.09733886719005)}));
	 
		// South East
		regions.put(10, new Region(10, "South East", 
		                          new LatLng[]{new LatLng(-35.104468980281,139.79497070313005),new LatLng(-34.783926513978756,140.21575927734625), new LatLng(-34.67642442959539,141.23530273437495),new LatLng(-38.595591892934,141.15839843749995),new LatLng(-37.070707582134375,138.7265502929713),new LatLng(-35.104468980281,139.79497070313005)}));
 
		// Kangaroo Island
		regions.put(11, new Region(11, "Kangaroo Island", 
		                          new LatLng[]{new LatLng(-35.592143306131355,136.4359008789063),new LatLng(-35.455785938184405,137.90644531249995), new LatLng(-36.003778232039316,138.37336425781245),new LatLng(-36.248918347041126,137.44720458984375),new LatLng(-36.39165498222682,136.44963378906255),new LatLng(-35.98180013798013,136.39882202148442),new LatLng(-35.592143306131355,136.4359008789063)}));
	} 

	/**
	 * Casts a ray from the point toward increasing longitude and counts the edges it crosses; an
	 * odd count means inside. Edges are taken only between consecutive vertices, so the polygon
	 * must be closed by repeating its first vertex. A point found lying on an edge returns true at
	 * once.
	 */
	private static boolean pointInPolygon(LatLng[] polygon, double lat, double lng) {
		int intersections = 0;
		for (int i=1; i<polygon.length; i++) {
			LatLng a = polygon[i-1];
			LatLng b = polygon[i];
			// Check if on line
			if (Utils.isAlmostEqual(a.latitude, b.latitude)
									&& Utils.isAlmostEqual(a.latitude, lat)
									&& lng > Math.min(a.longitude, b.longitude)
									&& lng < Math.max(a.longitude, b.longitude)) {
				return true;
			}

			// Check ray-casting
			if (lat > Math.min(a.latitude, b.latitude) 
				 && lat <= Math.max(a.latitude, b.latitude)
				 && lng <= Math.max(a.longitude, b.longitude) 
				 && !Utils.isAlmostEqual(a.latitude, b.latitude)) {
				// The half-open latitude test, above the minimum and up to the maximum, counts a
				// vertex shared by two edges only once. y is the longitude where the edge crosses
				// the point's latitude. For example, edge (0,0) to (2,2) and point (1, 0.5) give y
				// = 1, and since 0.5 < 1 a crossing is counted.
				double y = (lat - a.latitude) * (b.longitude - a.longitude) / (b.latitude - a.latitude) + a.longitude;
				if (Utils.isAlmostEqual(y, lng))
					return true;
				else if (Utils.isAlmostEqual(a.longitude, b.longitude) // if perfectly horizontal
					|| lng < y)
				 intersections++;
			}
		}
		// One crossing to the east means the point is inside; two mean the ray went in and out
		// again.
		return (intersections % 2 != 0);
	}
}
