/*
 * Merges native search results with extra ones. An ordinary native result is dropped if it shares
 * a key with a non-ordinary result or with an earlier kept result. Extras whose map key is not yet
 * taken go in front, in map order.
 */
package io.github.zenleza;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class SearchResultMerge{
    interface Keys<T>{
        Set<String>keys(T result);
        boolean ordinary(T result);
    }
    static<T>ArrayList<T>merge(List<T>native_,Map<String,T>extra,Keys<T>keys){
        Set<String>nativeKeys=new HashSet<String>();
        Set<String>suppressedKeys=new HashSet<String>();
        for(T result:native_)if(!keys.ordinary(result))nativeKeys.addAll(keys.keys(result));
        ArrayList<T>out=new ArrayList<T>();
        for(T result:native_){
            Set<String>current=keys.keys(result);
            boolean duplicate=keys.ordinary(result)&&!current.isEmpty();
            // The result is true once any key is taken, e.g. keys {a,b} against taken {b} give
            // false, then true and stop.
            if(duplicate)for(String key:current)if(nativeKeys.contains(key)||suppressedKeys.contains(key)){duplicate=true;break;}else duplicate=false;
            if(!duplicate){out.add(result);suppressedKeys.addAll(current);}
        }
        int index=0;
        for(Map.Entry<String,T>entry:extra.entrySet()){
            if(suppressedKeys.add(entry.getKey())){out.add(index,entry.getValue());index++;}
        }
        return out;
    }
}
