/*
 * Shows stock volume summaries for the current storage list in three groups of text views: the
 * total, a breakdown per assortment code, and a breakdown per species and assortment pair.
 * onCreate copies the list and sums stock quantities into HashMaps keyed by assortment code and by
 * a species-tab-assortment string. It then re-sorts each map into a TreeMap whose comparator ranks
 * codes by their leading letter. Each sorted map is walked once to build newline-joined label and
 * value strings, so the rows line up across a group's text views. Values are rounded half-up to
 * two decimals and followed by the unit_m3 string.
 */
package pl.com.zalneren;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.TreeMap;

import pl.com.jalrovia.R;

public class Statistics extends Activity {

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.statistics);
    
    // Works on a new list holding the storage items, so its membership does not change during this
    // pass.
    ArrayList<StorageItem> storage_list = new ArrayList<StorageItem>();
    storage_list.addAll(StorageList.getStorageList());

    Map<String, Float> assort = new HashMap<String, Float>();

    // Running total of all stock quantities. An empty list leaves it at 0, which shows as 0.00
    // with empty breakdowns.
    float mass = 0.0f;
    for (StorageItem item : storage_list) {
      mass += item.stock_qty;
      // The first occurrence of a code stores its quantity and later ones add to it; for example,
      // W1 items of 2.5 and 1.0 give W1 → 3.5.
      if (assort.containsKey(item.getAssortCd())) {
        float assort_mass = (assort.get(item.getAssortCd()));
        assort.put(item.getAssortCd(), assort_mass + item.getStockQty());
      } else {
        assort.put(item.getAssortCd(), item.getStockQty());
      }
    }

    // Orders assortment codes by leading letter W, S, M, K, Z; codes with the same letter by the remainder.
    Map<String, Float> treeMap = new TreeMap<String, Float>(new Comparator<String>() {

        @Override
        public int compare(String lhs, String rhs) {
          // Codes must be non-empty because charAt(0) is read. With the same leading letter the
          // rest is compared as text, so W10 sorts before W2.
          if (lhs.charAt(0) == rhs.charAt(0))
            return lhs.substring(1).compareTo(rhs.substring(1));
          else {
            // Each level returns -1 when lhs starts with the tested letter and 1 when only rhs
            // does. For example, M2 against WA returns 1, so WA comes first. Two codes that both
            // start outside the five letters fall back to whole-string order.
            if (lhs.charAt(0) != 'W') {
              if (rhs.charAt(0) == 'W')
                return 1;
              else {                                                
                if (lhs.charAt(0) != 'S') {
                  if (rhs.charAt(0) == 'S')
                    return 1;
                  else {
                    if (lhs.charAt(0) != 'M') {
                      if ( rhs.charAt(0) == 'M') {
                        return 1;
                      } else {
                        if (lhs.charAt(0) != 'K') {
                          if (rhs.charAt(0) == 'K')
                            return 1;
                          else {
                            if (lhs.charAt(0) != 'Z') {
                              if (rhs.charAt(0) == 'Z')
                                return 1;
                              else
                                return lhs.compareTo(rhs);
                            } else
                              return -1;                          
                          }   
                                                        
                        } else
                          return -1; 
                      }                      
                    } else
                      return -1;
                  }                  
                } else
                  return -1;                               
              }                            
            } else
              return -1;                   
          }            
        }
      });
    // The comparator returns 0 only for identical strings, so distinct codes never merge into one
    // entry here.
    treeMap.putAll(assort);

    // The total is built from the float's exact binary value: a sum of 1.005f is really
    // 1.00499999523… and rounds to 1.00. The per-group values below go through Float.toString
    // first, so 1.005f becomes "1.005" and rounds to 1.01.
    BigDecimal bg = (new BigDecimal(mass)).setScale(2, BigDecimal.ROUND_HALF_UP);                
    String tvStatisticsAssortLabels = "";
    String tvStatisticsAssortMass = "";  
    Set<Entry<String, Float>> set = treeMap.entrySet();
    Iterator<Entry<String, Float>> it = set.iterator();
    while (it.hasNext()) {
      Entry<String, Float> temp = it.next();
      // Labels and masses fill separate text views one line per entry, so both strings are
      // appended in the same loop to keep the rows aligned.
      tvStatisticsAssortLabels += temp.getKey() + "   " + "\n";
      tvStatisticsAssortMass += String.valueOf(new BigDecimal(Float.toString(temp.getValue())).setScale(2, BigDecimal.ROUND_HALF_UP)) + " " + getString(R.string.unit_m3) + "\n";
    }
    TextView tvStatisticsMass = (TextView) findViewById(R.id.tvStorageStatisticsMass);
    tvStatisticsMass.setText(String.valueOf(bg));
    TextView tvAssortLabels = (TextView) findViewById(R.id.tvStorageStatisticsAssortMassLabels);
    tvAssortLabels.setText(tvStatisticsAssortLabels);
    TextView tvAssortMass = (TextView) findViewById(R.id.tvStorageStatisticsAssortMass);
    tvAssortMass.setText(tvStatisticsAssortMass);
            
    // Keyed by SpeciesCdAndAssort.toString(), which joins species and assortment with a tab, so
    // each pair gets one entry.
    Map<String, SpeciesCdAndAssort> speciesAndAssort = new HashMap<String, SpeciesCdAndAssort>();
    for (StorageItem item : storage_list) {
      SpeciesCdAndAssort temp = new SpeciesCdAndAssort(item.getSpeciesCd(), item.getAssortCd(), item.getStockQty());
      // When the pair already exists, the new object takes the summed quantity and replaces the
      // old entry.
      if(speciesAndAssort.containsKey(temp.toString())) {
        SpeciesCdAndAssort temp2 = speciesAndAssort.get(temp.toString());
        float zmienna = temp2.getStockQty() + temp.getStockQty();
        temp.setStockQty(zmienna);
      }
      speciesAndAssort.put(temp.toString(), temp);
    }
    // The comparator looks keys up in this same map, so every key put into sorted_map must already
    // be in speciesAndAssort; putAll from that map meets this.
    ValueComparator bvc = new ValueComparator(speciesAndAssort);
    TreeMap<String, SpeciesCdAndAssort> sorted_map = new TreeMap<String, SpeciesCdAndAssort>(bvc);
    sorted_map.putAll(speciesAndAssort);

    String tvStatisticsSpeciesCd = "";
    String tvStatisticsAssort = "";
    String tvStatisticsSpeciesAndAssortMass = "";
    for(Entry<String, SpeciesCdAndAssort> wpis: sorted_map.entrySet()) {
      tvStatisticsSpeciesCd += wpis.getValue().getSpeciesCd() + "\n";
      tvStatisticsAssort += wpis.getValue().getAssortCd() + "   " + "\n";
      tvStatisticsSpeciesAndAssortMass += String.valueOf(new BigDecimal(Float.toString(wpis.getValue().getStockQty())).setScale(2, BigDecimal.ROUND_HALF_UP)) + " " + getString(R.string.unit_m3) + "\n";
    }
    TextView TVStatisticsSpeciesCd = (TextView) findViewById(R.id.tvStorageStatisticsSpeciesCd);
    TextView TVStatisticsAssort = (TextView) findViewById(R.id.tvStorageStatisticsAssort);
    TextView TVStatisticsSpeciesAndAssortMass = (TextView) findViewById(R.id.tvStorageStatisticsSpeciesCdAndAssortCdMass);
    TVStatisticsSpeciesCd.setText(tvStatisticsSpeciesCd);
    TVStatisticsAssort.setText(tvStatisticsAssort);
    TVStatisticsSpeciesAndAssortMass.setText(tvStatisticsSpeciesAndAssortMass);
  }
  
  /**
   * Orders the tab-joined keys by species code, then by assortment code with the same
   * leading-letter ranking as the per-assortment list. It returns 0 only when species and full
   * assortment code both match, so distinct pairs never merge in the TreeMap.
   */
  class ValueComparator implements Comparator<String> {

    Map<String, SpeciesCdAndAssort> base;

    public ValueComparator(Map<String, SpeciesCdAndAssort> base) {
      this.base = base;
    }
    
    @Override
    public int compare(String a, String b) {
      // Species order decides first; only equal species fall through to the assortment ranking.
      int wpis = (base.get(a).getSpeciesCd()).compareTo(base.get(b).getSpeciesCd());
      if(wpis==0){
        if(((base.get(a).getAssortCd()).charAt(0) == ((base.get(b).getAssortCd()).charAt(0))))
          return (base.get(a).getAssortCd().substring(1).compareTo(base.get(b).getAssortCd().substring(1)));
        else {
          if (base.get(a).getAssortCd().charAt(0) != 'W') {                                                
            if (base.get(b).getAssortCd().charAt(0) == 'W')
              return 1;
            else {                                                
              if (base.get(a).getAssortCd().charAt(0) != 'S') {
                if (base.get(b).getAssortCd().charAt(0) == 'S')
                  return 1;
                else {
                  if (base.get(a).getAssortCd().charAt(0) != 'M') {
                    if ( base.get(b).getAssortCd().charAt(0) == 'M') {
                      return 1;
                    } else {
                      if (base.get(a).getAssortCd().charAt(0) != 'K') {
                        if (base.get(b).getAssortCd().charAt(0) == 'K')
                          return 1;
                        else {
                          if (base.get(a).getAssortCd().charAt(0) != 'Z') {
                            if (base.get(b).getAssortCd().charAt(0) == 'Z')
                              return 1;
                            else
                              return base.get(a).getAssortCd().compareTo(base.get(b).getAssortCd());
                          } else
                            return -1;                          
                        }              
                      } else
                        return -1; 
                    }                      
                  } else
                    return -1;                                     
                }                
              } else
                return -1;                               
            }                          
          } else
            return -1;
        }
      } else if (base.get(a).getSpeciesCd().compareTo(base.get(b).getSpeciesCd()) > 0)
        return 1;
      else
        return -1;        
    }    
  }
    
  /**
   * Accumulator for one species and assortment pair. Its toString is the map key, so changing that
   * format changes how rows group.
   */
  private class SpeciesCdAndAssort {
    
    String species_cd, assort_cd;
    float stockQty;

    SpeciesCdAndAssort (String species_cd, String assort_cd, float stockQty) {
      this.species_cd = species_cd;
      this.assort_cd = assort_cd;
      this.stockQty=stockQty;
    }
    
    public String getSpeciesCd() {
      return this.species_cd;
    }

    public String getAssortCd() {
      return this.assort_cd;
    }
    
    public float getStockQty() {
      return this.stockQty;
    }
    
    public void setStockQty(float amount) {
      this.stockQty = amount;
    }
    
    public String toString() {
      return species_cd + "\t" + assort_cd;      
    }    
  }

}
