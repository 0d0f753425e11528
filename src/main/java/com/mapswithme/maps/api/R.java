package com.mapswithme.maps.api;

public final class R {
	
	private R()
	{
	    // Prevent instantiation
	}

	public static final class drawable {
		
		public static final int shadow = 2131034161;
		public static final int background_pattern = 2131034112;
		public static final int pattern = 2131034160;
		
		public static final int green = 2131034128;

		public static final int overflow = 2131034158;

		public static final int btn_back_green = 2131034117;
		public static final int btn_back_green_active = 2131034118;
		public static final int btn_green_selector = 2131034119;

		private drawable() 
		{}		
	}
	
	public static final class style {
	    public static final int promoButton = 2131427337;

		private style() 
		{}	
	}

	public static final class layout {
		  public static final int dlg_install_mwm = 2131230723;
		  
		  private layout() 
			{}
		  
	}

	public static final class string {
		  public static final int down_pro = 2131361809;

		  public static final int url_pro = 2131361838;
		  public static final int mwm_should_be_installed = 2131361813;

		  private string() 
			{}
		  
	}
	
	public static final class id {
		public static final int btn_pro = 2131099664;
		
		private id() 
		{}		
	}
}
