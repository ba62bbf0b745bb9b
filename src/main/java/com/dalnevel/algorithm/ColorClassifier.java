/*
 * Maps a stream of pulse intervals to one of thirteen named RGB colors. Intervals go to an owned
 * PulseAnalyzer through addSample, and matchColor asks it for a packed summary, splits that into
 * red, green and blue bytes and picks the nearest entry of the color list. reset clears the
 * analyzer so a new series can start, and the constructor fills both tables before any other call.
 * The descriptions map is keyed by the same names as the color list.
 */
package com.dalnevel.algorithm;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class ColorClassifier {

	/**
	 * Pairs a short keyword text with a longer sentence for one color name.
	 */
	public static class ColorInfo {
		public String name = "";
		public String description = "";
		
		public ColorInfo(String _name, String _desc)
		{
			this.name 			= _name;
			this.description 	= _desc;
		}
	}
		
	private PulseAnalyzer 			analyzer = null;
	/**
	 * List order matters, because on equal distance matchColor keeps the later entry.
	 */
	private ArrayList<NamedColor>   colors = null;
	private Map<String,ColorInfo>	descriptions = null;
	
	public ColorClassifier()
	{
		this.analyzer = new PulseAnalyzer();
		
		this.initColors();
		this.initDescriptions();		
	}
	
	private void initColors()
	{		
		this.colors = new ArrayList<NamedColor>();

		this.colors.add(new NamedColor("RED", 255, 0, 0));
		this.colors.add(new NamedColor("ORANGE", 255, 165, 0));
		this.colors.add(new NamedColor("YELLOW", 255, 255, 0));
		this.colors.add(new NamedColor("YELLOWISH GREEN", 173, 255, 47));
		this.colors.add(new NamedColor("GREEN", 0, 255, 0));
		this.colors.add(new NamedColor("BLUISH GREEN", 0, 100, 148));
		this.colors.add(new NamedColor("BLUE", 0, 0, 255));
		this.colors.add(new NamedColor("DEEP BLUE", 0, 0, 128));
		this.colors.add(new NamedColor("VIOLET", 77, 0, 237));
		this.colors.add(new NamedColor("PURPLE", 109, 27, 67));
		this.colors.add(new NamedColor("WHITE", 255, 255, 255));
		this.colors.add(new NamedColor("GRAY", 128, 128, 128));
		this.colors.add(new NamedColor("BLACK", 0, 0, 0));
	}
	
	private void initDescriptions()
	{
		this.descriptions = new HashMap<String, ColorInfo>();
		
		this.descriptions.put("RED", 				new ColorInfo("정열,용기", "심신이 건강하며 활력적입니다."));
		this.descriptions.put("ORANGE", 			new ColorInfo("온화,건강", "목표를 달성하려는 의지가 강합니다."));
		this.descriptions.put("YELLOW", 			new ColorInfo("명랑,희망", "적극적이고 어울리길 좋아합니다."));
		this.descriptions.put("YELLOWISH GREEN", 	new ColorInfo("청순,관대함", "칭찬받기를 좋아합니다."));
		this.descriptions.put("GREEN", 				new ColorInfo("평화,신념", "다른사람 돕기를 주저하지 않습니다."));
		this.descriptions.put("BLUISH GREEN", 		new ColorInfo("인애,이성적임", "일상에서 벗어나고자 하는 마음이 있습니다."));
		this.descriptions.put("BLUE", 				new ColorInfo("평정,성실함", "믿음직한 사람이 되고 싶은 의지가 강합니다."));
		this.descriptions.put("DEEP BLUE", 			new ColorInfo("신중함,냉철함", "현재 어려움을 극복하고  제자리를 찾고 싶어합니다."));
		this.descriptions.put("VIOLET", 			new ColorInfo("고귀함,감수성", "심신이 피로하여 휴식이 필요합니다."));
		this.descriptions.put("PURPLE", 			new ColorInfo("사랑,화려함", "쌓인 감정들을 표출하여 위로받고 싶어합니다."));
		this.descriptions.put("WHITE", 				new ColorInfo("순수함,소박함", "타인의 감정을 치료해주고 싶어합니다."));
		this.descriptions.put("GRAY", 				new ColorInfo("중립적임,수수함", "늘 남에게 도움을 주고 싶어합니다."));
		this.descriptions.put("BLACK", 				new ColorInfo("엄숙함,무게감", "타인에게 권위있는 이미지를 주고 싶어합니다."));
	}
	
	public void reset()
	{
		this.analyzer.reset();		
	}

	public void addSample(int interval)
	{
		this.analyzer.addInterval(interval);
	}
	
	public NamedColor matchColor()
	{
		NamedColor match = null;
		// The top byte (flag) is ignored; bits 16-23 become red, 8-15 green and 0-7 blue,
		// following the packet layout of PulseAnalyzer.summarize.
		int summary = this.analyzer.summarize();
		
		int shift = 0;
		int blue_int_val = (summary>>shift)&0xFF;
		shift += 8;
		int green_int_val = (summary>>shift)&0xFF;
		shift += 8;
		int red_int_val = (summary>>shift)&0xFF;
		
		// nearest named color by RGB distance
		NamedColor temp = null;
		double distance = 0.0f;
		for(int i = 0; i < this.colors.size(); i++)
		{
			temp = this.colors.get(i);
			// The first entry seeds the best distance so that later entries have something to
			// compare against.
			if(0 == i)
			{
				match = temp;
				distance = Math.sqrt(Math.pow(red_int_val-temp.getRed(), 2)+Math.pow(green_int_val-temp.getGreen(), 2)+Math.pow(blue_int_val-temp.getBlue(), 2));
				
			}
			else
			{
				double calc_dist = Math.sqrt(Math.pow(red_int_val-temp.getRed(), 2)+Math.pow(green_int_val-temp.getGreen(), 2)+Math.pow(blue_int_val-temp.getBlue(), 2));
				// Because the test is <=, a tie goes to the later color; for an empty analyzer
				// summarize returns 0, so RGB is (0,0,0) and BLACK wins at distance 0.
				if(calc_dist <= distance)
				{
					match = temp;
					distance = calc_dist;
				}
			}
		}
		
		// match is null only when the list is empty, and then temp is null too.
		return (match != null)? match : temp;
	}
}
