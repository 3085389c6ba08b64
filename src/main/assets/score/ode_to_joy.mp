{
 "format": "v2",
 "width": 64,
 "height": 19,
 "n_grid_pb": 8,
 "page_width": 64,
 "template_id": "ode_to_joy",
 "creator": "Music Painter",
 "title": "Ode to Joy",
 "platform": "android",
 "scale": 0,
 "tempo": 400,
 "instrument_list": [
  "violin",
  "cello",
  "flute",
  "piano",
  "harpsichord",
  "jazzrock",
  "clarinette",
  "tuba"
 ],
 "note_list": "AAADGAQAAAHPuJACABGAQAEABFAQAGADEAQAIABEAQAIAHSuJAKABFAQAMABGAQAOABHAQAQADIAQAQAHPuJASABIAQAUABHAQAWAEGAQAYACGAQAYAHSuJAbAAHAQAcADHAQAgADGAQAgAHPuJAiABGAQAkABFAQAmADEAQAoABEAQAoAHSuJAqABFAQAsABGAQAuABHAQAwADIAQAwAHPuJAyABIAQA0ABHAQA2ABGAQA4ACHAQA4ADSuJA7AAIAQA8ADIAQA8ADPuJ"
}
