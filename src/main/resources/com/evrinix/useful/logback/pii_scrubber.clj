(ns com.evrinix.useful.logback.pii-scrubber
  "The functions that PiiScrubber hands its methods to; every method without
  one here falls back to JsonLayout."
  (:require [clojure.java.io :as io]
            [clojure.string :as str])
  (:import (com.evrinix.useful.logback PiiScrubber)
           (java.util.regex Pattern)))

(def default-memento "[scrubbed]")

(def ^:private pattern
  "Matches a \"field\": value pair whose key is one of fields, with what leads
  up to the value in group 1. The key must open after { or , so that a longer
  key that only ends in a field's name, such as \"x\\\"email\", never matches."
  (memoize
   (fn [fields]
     (re-pattern (str "([{,]\\s*\"(?:" (str/join "|" (map #(Pattern/quote %) fields))
                      ")\"\\s*:\\s*)(?:\"(?:[^\"\\\\]++|\\\\.)*+\"|[-+.\\w]+)")))))

(defn scrub
  "Replaces in the JSON text json the string or scalar value of every field
  named in fields, at any depth, by the string memento."
  [fields memento json]
  (if (and json (seq fields))
    (let [value (str \" (str/escape memento {\" "\\\"" \\ "\\\\"}) \")]
      (str/replace json (pattern fields) (fn [[_ key]] (str key value))))
    json))

(defn -init []
  [[] (atom {:fields #{} :memento default-memento})])

(defn -setField [^PiiScrubber this name]
  (swap! (.state this) update :fields conj name))

(defn -setMemento [^PiiScrubber this text]
  (swap! (.state this) assoc :memento text))

(defn -doLayout [^PiiScrubber this event]
  (let [{:keys [fields memento]} @(.state this)]
    (scrub fields memento (.superDoLayout this event))))

(defn -main [& fields]
  (let [fields (set fields)]
    (binding [*out* (io/writer System/out)]
      (doseq [line (line-seq (io/reader System/in))]
        (println (scrub fields default-memento line))))))
