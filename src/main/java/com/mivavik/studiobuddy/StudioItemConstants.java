/*
 * Lists the studio item types and answers two questions about each through a switch: which
 * drawable draws it and whether it gives light. The two lookups are independent, so a constant
 * added to ItemTypes needs a case in getResourceID to get a picture, and a case in isLightSource
 * to count as a light. Without the first it falls to the default 0, as the note does; without the
 * second it counts as no light.
 */
package com.mivavik.studiobuddy;

/**
 * The studio item types, their drawables, and which of them give light.
 * Types are stored by name, so a constant may be moved but never renamed.
 */
public class StudioItemConstants {
	/**
	 * Sixty-seven constants; the comment groups here match the case groups of both switches below,
	 * so a new constant is easiest kept beside its group in all three places.
	 */
	public enum ItemTypes {
		// cameras
		CAMERA_DSLR, CAMERA_MF,
		// models and subjects
		MODEL_MALE_TOP, MODEL_FEMALE_TOP, MODEL_FLOWER, MODEL_FOOD, MODEL_CAR, MODEL_MOTORCYCLE,
		// strobes
		STROBE_BARE, STROBE_GRIDDED, STROBE_BARNDOOR, STROBE_SNOOTED, STROBE_RINGFLASH,
		// speedlights
		SPEEDLIGHT_FORWARD, SPEEDLIGHT_FORWARD_GRIDDED, SPEEDLIGHT_FORWARD_SNOOTED, SPEEDLIGHT_BOUNCE,
		// softboxes
		SOFTBOX_SMALL, SOFTBOX_SMALL_GRIDDED, SOFTBOX_MEDIUM, SOFTBOX_MEDIUM_GRIDDED,
		/**
		 * Each softbox shape but the overhead has a gridded twin, and all eleven softbox constants
		 * are light sources.
		 */
		SOFTBOX_LARGE, SOFTBOX_LARGE_GRIDDED, SOFTBOX_STRIP, SOFTBOX_STRIP_GRIDDED,
		SOFTBOX_OVERHEAD, SOFTBOX_OCTA, SOFTBOX_OCTA_GRIDDED,
		// umbrellas
		UMBRELLA_BOUNCE_WHITE, UMBRELLA_BOUNCE_SILVER, UMBRELLA_BOUNCE_GOLD,
		/**
		 * All six umbrellas, bounce and shoot-through alike, count as light sources.
		 */
		UMBRELLA_SHOOTTHRU, UMBRELLA_SOFTBOX, UMBRELLA_PARA,
		// beauty dishes
		BD, BD_GRIDDED, BD_SOCKED,
		// hot lights
		HOTLIGHT_TUNGSTEN_BULB, HOTLIGHT_TUNGSTEN_BULB_REFLECTOR, HOTLIGHT_WORKLAMP,
		// reflectors
		REFLECTOR_ROUND_WHITE, REFLECTOR_ROUND_BLACK, REFLECTOR_ROUND_SILVER,
		REFLECTOR_ROUND_LIGHTGOLD, REFLECTOR_ROUND_GOLD,
		/**
		 * Each round reflector comes in five colours and again in a _HORIZ form: ten constants,
		 * each with a drawable of its own and none a light source.
		 */
		REFLECTOR_ROUND_WHITE_HORIZ, REFLECTOR_ROUND_BLACK_HORIZ, REFLECTOR_ROUND_SILVER_HORIZ,
		REFLECTOR_ROUND_LIGHTGOLD_HORIZ, REFLECTOR_ROUND_GOLD_HORIZ,
		// panels and v-cards
		PANEL_WHITE, PANEL_BLACK, PANEL_DIFFUSION, PANEL_TILEBOARD, PANEL_PLEXI,
		/**
		 * Panels and v-cards, like reflectors, have drawables but are absent from isLightSource,
		 * so they return false there.
		 */
		VCARD_WHITE, VCARD_BLACK,
		// backgrounds
		BG_WHITE_BACKDROP, BG_GREY_BACKDROP, BG_BLACK_BACKDROP, BG_GREEN_BACKDROP,
		// misc
		MISC_NOTE, MISC_GEL, MISC_SUN, MISC_CLOUD, MISC_WINDOW, MISC_WIDEWINDOW
	}

	/**
	 * Returns the drawable of an item type, or 0 for a note, which StudioItem draws itself.
	 */
	public static int getResourceID(ItemTypes type) {
		// Each case returns at once, so case order carries no meaning; of the 67 constants only
		// MISC_NOTE has no case and reaches default. A null type throws NullPointerException
		// before any case is tried, as any switch on an enum does.
		switch (type) {
		case CAMERA_DSLR: return R.drawable.camera_dslr;
		// Drawable names do not always follow the constant name (camera_mfd here; umbrella_thru,
		// bdgridded, hot_worklight and misc_widewin below), so look a drawable up in this table
		// rather than building its name.
		case CAMERA_MF: return R.drawable.camera_mfd;
		case MODEL_MALE_TOP: return R.drawable.model_male_top;
		case MODEL_FEMALE_TOP: return R.drawable.model_female_top;
		case MODEL_FLOWER: return R.drawable.model_flower;
		case MODEL_FOOD: return R.drawable.model_food;
		case MODEL_CAR: return R.drawable.model_car;
		case MODEL_MOTORCYCLE: return R.drawable.model_motorcycle;
		case STROBE_BARE: return R.drawable.strobe;
		case STROBE_GRIDDED: return R.drawable.strobe_gridded;
		case STROBE_BARNDOOR: return R.drawable.strobe_barndoor;
		case STROBE_SNOOTED: return R.drawable.strobe_snooted;
		case STROBE_RINGFLASH: return R.drawable.strobe_ringflash;
		case SPEEDLIGHT_FORWARD: return R.drawable.speedlight_forward;
		case SPEEDLIGHT_FORWARD_GRIDDED: return R.drawable.speedlight_forward_gridded;
		case SPEEDLIGHT_FORWARD_SNOOTED: return R.drawable.speedlight_forward_snooted;
		case SPEEDLIGHT_BOUNCE: return R.drawable.speedlight_bounce;
		case SOFTBOX_SMALL: return R.drawable.softbox_small;
		case SOFTBOX_SMALL_GRIDDED: return R.drawable.softbox_small_gridded;
		case SOFTBOX_MEDIUM: return R.drawable.softbox_medium;
		case SOFTBOX_MEDIUM_GRIDDED: return R.drawable.softbox_medium_gridded;
		case SOFTBOX_LARGE: return R.drawable.softbox_large;
		case SOFTBOX_LARGE_GRIDDED: return R.drawable.softbox_large_gridded;
		case SOFTBOX_STRIP: return R.drawable.softbox_strip;
		case SOFTBOX_STRIP_GRIDDED: return R.drawable.softbox_strip_gridded;
		case SOFTBOX_OVERHEAD: return R.drawable.softbox_overhead;
		case SOFTBOX_OCTA: return R.drawable.softbox_octa;
		case SOFTBOX_OCTA_GRIDDED: return R.drawable.softbox_octa_gridded;
		case UMBRELLA_BOUNCE_WHITE: return R.drawable.umbrella_bounce_white;
		case UMBRELLA_BOUNCE_SILVER: return R.drawable.umbrella_bounce_silver;
		case UMBRELLA_BOUNCE_GOLD: return R.drawable.umbrella_bounce_gold;
		case UMBRELLA_SHOOTTHRU: return R.drawable.umbrella_thru;
		case UMBRELLA_SOFTBOX: return R.drawable.umbrella_softbox;
		case UMBRELLA_PARA: return R.drawable.umbrella_para;
		case BD: return R.drawable.bd;
		case BD_GRIDDED: return R.drawable.bdgridded;
		case BD_SOCKED: return R.drawable.bdsocked;
		case HOTLIGHT_TUNGSTEN_BULB: return R.drawable.hot_tungbulb;
		case HOTLIGHT_TUNGSTEN_BULB_REFLECTOR: return R.drawable.hot_tungbulb_reflector;
		case HOTLIGHT_WORKLAMP: return R.drawable.hot_worklight;
		case REFLECTOR_ROUND_WHITE: return R.drawable.reflector_round_white;
		case REFLECTOR_ROUND_BLACK: return R.drawable.reflector_round_black;
		case REFLECTOR_ROUND_SILVER: return R.drawable.reflector_round_silver;
		case REFLECTOR_ROUND_LIGHTGOLD: return R.drawable.reflector_round_lightgold;
		case REFLECTOR_ROUND_GOLD: return R.drawable.reflector_round_gold;
		case REFLECTOR_ROUND_WHITE_HORIZ: return R.drawable.reflector_round_white_horiz;
		case REFLECTOR_ROUND_BLACK_HORIZ: return R.drawable.reflector_round_black_horiz;
		case REFLECTOR_ROUND_SILVER_HORIZ: return R.drawable.reflector_round_silver_horiz;
		case REFLECTOR_ROUND_LIGHTGOLD_HORIZ: return R.drawable.reflector_round_lightgold_horiz;
		case REFLECTOR_ROUND_GOLD_HORIZ: return R.drawable.reflector_round_gold_horiz;
		case PANEL_WHITE: return R.drawable.panel_white;
		case PANEL_BLACK: return R.drawable.panel_black;
		case PANEL_DIFFUSION: return R.drawable.panel_diffusion;
		case PANEL_TILEBOARD: return R.drawable.panel_tileboard;
		case PANEL_PLEXI: return R.drawable.panel_plexi;
		case VCARD_WHITE: return R.drawable.vcard_white;
		case VCARD_BLACK: return R.drawable.vcard_black;
		// All four backdrops map to bg_backdrop_med_ drawables, differing only in the colour
		// suffix.
		case BG_WHITE_BACKDROP: return R.drawable.bg_backdrop_med_white;
		case BG_GREY_BACKDROP: return R.drawable.bg_backdrop_med_grey;
		case BG_BLACK_BACKDROP: return R.drawable.bg_backdrop_med_black;
		case BG_GREEN_BACKDROP: return R.drawable.bg_backdrop_med_green;
		case MISC_GEL: return R.drawable.misc_gel;
		case MISC_SUN: return R.drawable.misc_sun;
		case MISC_CLOUD: return R.drawable.misc_cloud;
		case MISC_WINDOW: return R.drawable.misc_window;
		case MISC_WIDEWINDOW: return R.drawable.misc_widewin;
		// Android never hands out 0 as a resource ID, so a caller can test the result against 0 to
		// find an item with no drawable.
		default: return 0;
		}
	}

	/**
	 * Returns true for the types that give light: strobes, speedlights, softboxes,
	 * umbrellas, beauty dishes and hot lights.
	 */
	public static boolean isLightSource(ItemTypes type) {
		// The listed cases fall through to one return true: 32 types, every constant of the
		// strobe, speedlight, softbox, umbrella, beauty dish and hot light groups.
		switch (type) {
		case STROBE_BARE:
		case STROBE_GRIDDED:
		case STROBE_BARNDOOR:
		case STROBE_SNOOTED:
		case STROBE_RINGFLASH:
		case SPEEDLIGHT_FORWARD:
		case SPEEDLIGHT_FORWARD_GRIDDED:
		case SPEEDLIGHT_FORWARD_SNOOTED:
		case SPEEDLIGHT_BOUNCE:
		case SOFTBOX_SMALL:
		case SOFTBOX_SMALL_GRIDDED:
		case SOFTBOX_MEDIUM:
		case SOFTBOX_MEDIUM_GRIDDED:
		case SOFTBOX_LARGE:
		case SOFTBOX_LARGE_GRIDDED:
		case SOFTBOX_STRIP:
		case SOFTBOX_STRIP_GRIDDED:
		case SOFTBOX_OVERHEAD:
		case SOFTBOX_OCTA:
		case SOFTBOX_OCTA_GRIDDED:
		case UMBRELLA_BOUNCE_WHITE:
		case UMBRELLA_BOUNCE_SILVER:
		case UMBRELLA_BOUNCE_GOLD:
		case UMBRELLA_SHOOTTHRU:
		case UMBRELLA_SOFTBOX:
		case UMBRELLA_PARA:
		case BD:
		case BD_GRIDDED:
		case BD_SOCKED:
		case HOTLIGHT_TUNGSTEN_BULB:
		case HOTLIGHT_TUNGSTEN_BULB_REFLECTOR:
		case HOTLIGHT_WORKLAMP:
			return true;
		// Everything else returns false: cameras, models, reflectors, panels, v-cards, backdrops
		// and all misc types, MISC_SUN and both windows included.
		default:
			return false;
		}
	}
}
